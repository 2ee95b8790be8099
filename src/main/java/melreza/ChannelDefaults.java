package melreza;

import kotlin.KotlinVersion;

final class ChannelDefaults {
    
    private ChannelDefaults() {
        super();
    }
    
    
    public static final ChannelDefaults INSTANCE = new ChannelDefaults();
    
    /**
     * Builds a new KotlinVersion(2, 2, 0) on every call rather than sharing one.
     */
    public static final KotlinVersion createDefault() {
        return new KotlinVersion(2, 2, 0);
    }
}
