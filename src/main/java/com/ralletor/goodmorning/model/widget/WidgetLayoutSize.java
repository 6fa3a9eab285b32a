/*
 * Provides two fixed widget dimensions through getters on the shared INSTANCE; each is an
 * immutable width and height pair created once when the class loads.
 */
package com.ralletor.goodmorning.model.widget;

public final class WidgetLayoutSize {
    public static final WidgetLayoutSize INSTANCE = new WidgetLayoutSize();

    /**
     * Arguments are width then height, so this is 269 wide by 104 tall, and two_by_two below is
     * 176 wide by 224 tall.
     */
    private static final WidgetSize one_by_three = new WidgetSize(269, 104);

    private static final WidgetSize two_by_two = new WidgetSize(176, 224);

    private WidgetLayoutSize() {
    }

    public final WidgetSize getOne_by_three() {
        return one_by_three;
    }

    public final WidgetSize getTwo_by_two() {
        return two_by_two;
    }

    public static final class WidgetSize {
        private final int height;
        private final int width;

        public WidgetSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public final int getHeight() {
            return this.height;
        }

        public final int getWidth() {
            return this.width;
        }
    }
}
