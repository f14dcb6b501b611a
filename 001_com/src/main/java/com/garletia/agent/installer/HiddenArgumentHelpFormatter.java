/*
 * Help formatter that leaves chosen options out of the printed help by matching their long names.
 * The Options passed in are not modified; a new Options holding the remaining entries is printed
 * instead.
 */
package com.garletia.agent.installer;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.ArrayUtils;

public class HiddenArgumentHelpFormatter extends HelpFormatter {

    private String[] filteredOptions;


    public HiddenArgumentHelpFormatter() {
    }

    public HiddenArgumentHelpFormatter(String filteredOption) {
        this.filteredOptions = new String[]{filteredOption};
    }

    public HiddenArgumentHelpFormatter(String[] filteredOptions) {
        this.filteredOptions = filteredOptions;
    }

    @Override
    public void printHelp(String cmdLineSyntax, String header, Options options, String footer, boolean autoUsage) {

        Options filtered = options;
        // With no filter, as after the no-argument constructor, the given options are printed
        // unchanged.
        if (filteredOptions != null) {
            filtered = new Options();
            for (Object item : options.getOptions()) {
                Option option = (Option) item;
                if (!ArrayUtils.contains(filteredOptions, option.getLongOpt())) {
                    filtered.addOption(option);
                }
            }
        }

        super.printHelp(cmdLineSyntax, header, filtered, footer, autoUsage);
    }
}
