package androidx.databinding;

/**
 * The app's binding-adapter component, which the data-binding compiler writes into every app that
 * uses data binding (it is not part of the runtime library). The app's layouts bind no adapters,
 * so it declares no getters.
 */
public interface DataBindingComponent {
}
