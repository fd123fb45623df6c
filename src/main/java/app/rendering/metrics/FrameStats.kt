/*
 * Holds frame counts and per-frame average timings in milliseconds as built by
 * FrameMetricsCollector.snapshot, and renders them as a multi-line text report.
 */
package app.rendering.metrics

data class FrameStats(
        val frameCount: Int,
        val jankyFrameCount: Int,
        val jankyPercent: Float,
        var avgRenderDuration: Float,
        var avgLayoutMeasureDuration: Float,
        var avgDrawDuration: Float,
        var avgGpuCommandDuration: Float,
        var avgAnimationDuration: Float
) {
    override fun toString(): String {
        // Every number is formatted with two decimals in the default locale, so the decimal
        // separator can be a comma, and the NaN averages of an empty snapshot print as NaN.
        return StringBuilder("frames rendered: ").append(frameCount).append('\n')
                .append("janky frames: ").append(jankyFrameCount).append(" (")
                .append(String.format("%.2f", jankyPercent)).append("% of all frames)\n")
                .append("average render duration: ")
                .append(String.format("%.2f", avgRenderDuration)).append(" ms\n")
                .append("average layout measure duration: ")
                .append(String.format("%.2f", avgLayoutMeasureDuration)).append(" ms\n")
                .append("average draw duration: ")
                .append(String.format("%.2f", avgDrawDuration)).append(" ms\n")
                .append("average GPU commands duration: ")
                .append(String.format("%.2f", avgGpuCommandDuration)).append(" ms\n")
                .append("average animation duration: ")
                .append(String.format("%.2f", avgAnimationDuration)).append(" ms\n")
                .toString()
    }
}
