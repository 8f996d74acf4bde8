package Crop.util;

public final class CubicEasing
{
    /**
     * 缓动算法
     * @param time 当前经过的时间
     * @param srcPos 初始位置
     * @param change 变化量
     * @param duration 动画持续时间
     */
    public static float easeOut(float time, float srcPos, float change, float duration)
    {
        // factor runs from -1 at time 0 to 0 at time == duration, so the result moves from srcPos
        // to srcPos + change. A duration of 0 gives Infinity or NaN.
        float factor = time / duration - 1;
        return (float) (change * (factor * factor * factor + 1) + srcPos);
    }

    /**
     * 三次曲线算法
     * @param time 当前经过的时间
     * @param srcPos 初始位置
     * @param change 变化量
     * @param duration 动画持续时间
     */
    public static float easeIn(float time, float srcPos, float change, float duration)
    {
        float factor = time / duration;
        return (float) (change * factor * factor * factor + srcPos);
    }

    public static float easeInOut(float time, float srcPos, float change, float duration)
    {
        // factor counts in half-durations, 0 to 2; with duration 10 and time 5, factor is 1.
        float factor = time / (duration / 2);
        if (factor < 1)
        {
            return (float) (change / 2 * factor * factor * factor + srcPos);
        }
        // Shifting to -1..0 mirrors the first half, ending at srcPos + change.
        factor = factor - 2;
        return (float) (change / 2 * (factor * factor * factor + 2) + srcPos);
    }

}
