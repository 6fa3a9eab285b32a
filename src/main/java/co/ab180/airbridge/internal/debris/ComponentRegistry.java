/*
 * Keeps an ordered list of DebrisModule objects and resolves instances by class name across their
 * definitions. find and findAll walk the modules in list order, and each module's definitions in
 * their order. replaceAll, addAll and removeAll reshape that list, and close closes every held
 * module before emptying it.
 */
package co.ab180.airbridge.internal.debris;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public final class ComponentRegistry implements Closeable {
    private final ArrayList<DebrisModule> components = new ArrayList<>();

    /**
     * Matches on the fully qualified class name. If the first matching definition yields a null
     * instance, result stays null, the labeled break still ends the search, and the method throws.
     */
    public <T> T find(Class<T> clazz) throws DefinitionNotFoundException {
        var typeName = clazz.getName();
        T result = null;

        // The first matching definition decides the result.
        search:
        for (var component : components) {
            for (var definition : component.getDefinitions()) {
                if (definition.matches(typeName)) {
                    result = (T) definition.getInstance();
                    break search;
                }
            }
        }

        if (result != null) {
            return result;
        }

        throw new DefinitionNotFoundException("Definition not found : " + clazz.getName());
    }

    /**
     * Unlike find, a null instance is skipped rather than ending the scan, so an empty list means
     * no non-null match was found.
     */
    public <T> List<T> findAll(Class<T> clazz) {
        var list = new ArrayList<T>();
        var typeName = clazz.getName();

        for (var component : components) {
            for (var definition : component.getDefinitions()) {
                if (definition.matches(typeName)) {
                    var instance = (T) definition.getInstance();
                    if (instance != null) {
                        list.add(instance);
                    }
                }
            }
        }

        return list;
    }

    public void replaceAll(List<DebrisModule> components) {
        this.components.clear();
        this.components.addAll(components);
    }

    public void addAll(List<DebrisModule> additionalComponents) {
        this.components.addAll(additionalComponents);
    }

    /**
     * Each listed module is closed whether or not it was held here, and only the first equal entry
     * is dropped from the list.
     */
    public void removeAll(List<DebrisModule> removeComponents) {
        for (var component : removeComponents) {
            this.components.remove(component);
            component.close();
        }
    }

    @Override
    public void close() {
        for (var component : components) {
            component.close();
        }
        components.clear();
    }
}
