/*
 * Collects the words of a Maven command line in call order, after a root executable. Callers chain
 * clean, package and settings calls, then take the result from build as an array or from toString
 * as one string.
 */
package renretia.fusion.publish.mvn;

import java.util.ArrayList;
import java.util.List;

public class MavenCommandBuilder {

    private static final String DEFAULT_MAVEN_BASE_COMMAND = "mvn";

    private List<String> command;

    /**
     * A null or empty root falls back to "mvn", so the list always starts with an executable.
     */
    public MavenCommandBuilder(String rootCommand) {
        this.command = new ArrayList<>();
        if (rootCommand == null || rootCommand.isEmpty())
            rootCommand = DEFAULT_MAVEN_BASE_COMMAND;
        command.add(rootCommand);
    }

    public MavenCommandBuilder clean() {
        command.add("clean");
        return this;
    }

    public MavenCommandBuilder packageApp() {
        command.add("package");
        return this;
    }

    public MavenCommandBuilder settings(String settings) {
        // The flag and its path become two separate elements; null or empty settings adds neither.
        if (settings != null && !settings.isEmpty()) {
            command.add("--settings");
            command.add(settings);
        }
        return this;
    }

    public String[] build() {
        // Returns a fresh array, so later builder calls do not change an array already returned.
        return command.toArray(new String[command.size()]);
    }

    @Override
    public String toString() {
        // Arguments containing spaces are joined unquoted.
        return String.join(" ", command);
    }

}
