package melreza;

final class ChannelDefaults {
    
    private ChannelDefaults() {
        super();
    }
    
    
    public static final ChannelDefaults INSTANCE = new ChannelDefaults();
    
    /**
     * Builds a new Version(2, 2, 0) on every call rather than sharing one.
     */
    public static final Version createDefault() {
        return new Version(2, 2, 0);
    }
}
