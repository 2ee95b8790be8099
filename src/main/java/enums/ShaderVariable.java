/*
 * Holds no state, only the nested Kind enum of attribute or uniform.
 */
package enums;

/**
 * A shader variable; EnumSwitchMap indexes its kinds.
 */
public abstract class ShaderVariable {
    public enum Kind {
        ATTRIB,
        UNIFORM
    }
}
