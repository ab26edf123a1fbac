package cn.uc.paysdk.face;

/**
 * The SDK's commands, as entry.xml names them in its jarApi elements.
 */
public enum Commands {
    INIT,
    PAY;

    /**
     * @return the command of that name, case aside; null for any other name or null
     */
    public static Commands getCommand(String name) {
        if (name != null) {
            for (Commands command : values()) {
                if (command.name().equalsIgnoreCase(name)) {
                    return command;
                }
            }
        }
        return null;
    }
}
