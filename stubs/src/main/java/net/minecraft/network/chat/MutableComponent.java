// Stand-in for the host (Minecraft 1.21.1): net.minecraft.network.chat.MutableComponent, a literal or translated text with siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        // Formats pile up in call order here; the host merges them into one style, so a later
        // color replaces an earlier one and equals ignores their order.
        formats.addAll(Arrays.asList(formatting));
        return this;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(text != null ? text : format(Language.getInstance().getOrDefault(key)));
        for (Component sibling : siblings) b.append(sibling.getString());
        return b.toString();
    }

    // %s takes the next argument, %N$s the Nth, %% a percent sign.
    private String format(String pattern) {
        StringBuilder b = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                b.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                b.append('%');
                i++;
            } else if (d == 's') {
                b.append(arg(next++));
                i++;
            } else {
                int dollar = pattern.indexOf("$s", i);
                if (Character.isDigit(d) && dollar > 0 && pattern.substring(i + 1, dollar).chars().allMatch(Character::isDigit)) {
                    b.append(arg(Integer.parseInt(pattern.substring(i + 1, dollar)) - 1));
                    i = dollar + 1;
                } else b.append(c);
            }
        }
        return b.toString();
    }

    private String arg(int index) {
        // A missing argument gives an empty string here; the host instead shows the whole
        // translated pattern unformatted.
        if (index < 0 || index >= args.length) return "";
        return args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.text, text) && Objects.equals(m.key, key)
                && Arrays.equals(m.args, args) && m.siblings.equals(siblings) && m.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings, formats);
    }

    @Override
    public String toString() {
        return getString();
    }
}
