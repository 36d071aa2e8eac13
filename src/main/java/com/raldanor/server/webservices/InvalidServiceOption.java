/*
 * Exception carrying the OptionValue that was rejected, with "Invalid Service Option" as the
 * message when none is supplied.
 */
package com.raldanor.server.webservices;

/**
 * This exception represent an invalid Service Option
 */
public class InvalidServiceOption extends RaldaNorWSExceptionBase {

    private static final long serialVersionUID = -1611026910045086951L;

    /**
     * Stays null when the no-argument constructor is used and the setter is never called.
     */
    private OptionValue invalidOption;

    public InvalidServiceOption(String _message, OptionValue invalidOption) {
        super(_message);
        this.invalidOption = invalidOption;
    }

    public InvalidServiceOption(OptionValue invalidOption) {
        this();
        this.invalidOption = invalidOption;
    }

    public InvalidServiceOption() {
        super("Invalid Service Option");
    }

    public OptionValue getInvalidOption() {
        return this.invalidOption;
    }

    public void setInvalidOption(OptionValue invalidOption) {
        this.invalidOption = invalidOption;
    }

}
