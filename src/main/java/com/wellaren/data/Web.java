package com.wellaren.data;

/** A web module's content: a URL when the type is "Link", else inline HTML. */
public final class Web {
    private final String type;
    private final String data;

    /**
     * Both values come from the module's "web" object, where both keys are required.
     */
    public Web(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
