/*
 * Shared ArmrConstant words for filesystem rules, built once when the class initialises; parsed
 * words are matched against them with equals, which compares text alone.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of filesystem rules.
 */
public final class ArmrFileSystemConstants {
    public static final ArmrConstant ABSOLUTE_KEY = ArmrPrimitives.newArmrConstant("absolute");
    public static final ArmrConstant FILESYSTEM_KEY = ArmrPrimitives.newArmrConstant("filesystem");
    public static final ArmrConstant READ_KEY = ArmrPrimitives.newArmrConstant("read");
    public static final ArmrConstant RELATIVE_KEY = ArmrPrimitives.newArmrConstant("relative");
    public static final ArmrConstant TRAVERSAL_KEY = ArmrPrimitives.newArmrConstant("traversal");
    public static final ArmrConstant WRITE_KEY = ArmrPrimitives.newArmrConstant("write");

    /**
     * Private so the class stays a holder of its static words and is never instantiated.
     */
    private ArmrFileSystemConstants() {
    }
}
