package app.model

/** Margins as percentages of the device's width (left, right) and height (top, bottom). */
class Margins(@JvmField val left: Double, @JvmField val right: Double, @JvmField val top: Double, @JvmField val bottom: Double) {
    /**
     * Values are percentages, not pixels.
     */
    override fun toString() = "Margins(left=$left, right=$right, top=$top, bottom=$bottom)"
}

/** Padding as the campaign gives it, in the same percentages as [Margins]. */
class RawPadding(@JvmField val left: Double, @JvmField val right: Double, @JvmField val top: Double, @JvmField val bottom: Double)

/** Padding or margins in pixels. */
class Padding(@JvmField val left: Int, @JvmField val right: Int, @JvmField val top: Int, @JvmField val bottom: Int) {
    /**
     * Fields run left, right, top, bottom, unlike Android's left, top, right, bottom.
     */
    override fun toString() = "Padding(left=$left, right=$right, top=$top, bottom=$bottom)"
}

/** A border: its width in dp, its corner radius and colour. */
class BorderStyle(val color: String?, val width: Double, val radius: Double)
