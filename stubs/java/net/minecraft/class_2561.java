// Stand-in for Minecraft's chat text: a literal with appended parts. The console shows its plain
// string, so formatting is not drawn.
package net.minecraft;

public class class_2561 {
    private final StringBuilder text;

    private class_2561(String literal) {
        this.text = new StringBuilder(literal);
    }

    public static class_2561 method_43470(String literal) {
        return new class_2561(literal);
    }

    public class_2561 method_27692(class_124 formatting) {
        return this;
    }

    public class_2561 method_10852(class_2561 sibling) {
        text.append(sibling.getString());
        return this;
    }

    public String getString() {
        return text.toString();
    }
}
