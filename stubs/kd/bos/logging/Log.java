// Stand-in for the host platform, written from its callers: writes through java.util.logging, each
// {} in the text filled with the next argument.
package kd.bos.logging;

import java.util.logging.Logger;
import java.util.regex.Matcher;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String text, Object... args) {
        for (Object arg : args) {
            text = text.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        logger.info(text);
    }
}
