/*
 * Holds a fixed five-entry short table; the private constructor prevents instances.
 */
package constant;

public abstract class Constants
{

    private Constants()
    {
    }

    public static final short MAP_LUT[] = {
        18437, 18438, 18439, 18440, 18441
    };
}
