package stub.analytics;

import app.feed.model.Types;

/** Stand-in for the analytics service: it only records the screen it is told. */
public class Analytics {
    public String screen;

    public void trackScreen(String screen) {
        this.screen = screen;
    }

    public void setScreen(Types.ScreenType screen) {
        this.screen = screen.name();
    }
}
