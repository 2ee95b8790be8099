/*
 * Maps each ShaderVariable.Kind ordinal to a case number: ATTRIB to 1, UNIFORM to 2, and every
 * other kind to 0.
 */
package enums;

public abstract class EnumSwitchMap {
    public static final int[] $SwitchMap$enums$ShaderVariable$Kind = new int[ShaderVariable.Kind.values().length];

    static {
        $SwitchMap$enums$ShaderVariable$Kind[ShaderVariable.Kind.ATTRIB.ordinal()] = 1;
        $SwitchMap$enums$ShaderVariable$Kind[ShaderVariable.Kind.UNIFORM.ordinal()] = 2;
    }
}
