package org.ralmemex.utils.auxiliary;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with variables found by a regular expression whose first group is the variable; for
 * example {@code \$\{([^\}]*)\}} finds {@code ${name}}.
 */
public class StringTemplate {

    private final String template;

    private final Pattern variablePattern;

    private final Map<String, String> values = new HashMap<>();

    public StringTemplate(String template, String variableRegex) {
        this.template = template;
        // The pattern needs a group 1; without one, group(1) throws as soon as a match is found.
        this.variablePattern = Pattern.compile(variableRegex);
    }

    /**
     * @return the distinct variables in the order they first appear
     */
    public String[] getVariables() {
        // distinct keeps the first occurrence, so ${a}${b}${a} gives [a, b].
        return variablePattern.matcher(template).results().map(result -> result.group(1)).distinct().toArray(String[]::new);
    }

    /**
     * Sets the text that replaces the variable; null stands for an empty text.
     */
    public void setVariable(String variable, String value) {
        values.put(variable, value);
    }

    /**
     * @return the template with every set variable replaced; the others are left as they are
     */
    public String getParseResult() {
        return variablePattern.matcher(template).replaceAll(result -> {
            String variable = result.group(1);
            // An unset variable keeps its whole match, such as ${x}.
            String replacement = values.containsKey(variable) ? Objects.toString(values.get(variable), "") : result.group();
            // Quoting keeps $ and \ in a value literal; otherwise a value like $1 would be read as
            // a group reference.
            return Matcher.quoteReplacement(replacement);
        });
    }
}
