/*
 * Checks the pixelation edits on a generated 128 x 64 picture: pixel bounds from fractions,
 * averaged blocks, clipping to a path, and a FilterStack's order, pop and copy.
 */
package app.filter

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterStackTest {
    /** 128 x 64 pixels, no two neighbours alike. */
    private fun picture() = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until width) for (y in 0 until height) setPixel(x, y, Color.rgb(x * 2, y * 3, 0))
    }

    private fun replay(stack: FilterStack) = picture().also { stack.apply(it, it.copy(Bitmap.Config.ARGB_8888, true)) }

    @Test
    fun areasAreFractionsOfTheImageKeptInsideIt() {
        val bitmap = picture()
        // 0.125 of 128 and of 64 gives 16 and 8; 0.5 gives 64 and 32.
        assertEquals(Rect(16, 8, 64, 32), RectBlurFilter(RectF(0.125f, 0.125f, 0.5f, 0.5f), 0.1f).boundsFor(bitmap))
        assertEquals(Rect(96, 0, 128, 16), RectBlurFilter(RectF(0.75f, -0.5f, 1.5f, 0.25f), 0.1f).boundsFor(bitmap))
        assertTrue(RectBlurFilter(RectF(1.2f, 0.1f, 1.5f, 0.2f), 0.1f).boundsFor(bitmap).isEmpty)
    }

    @Test
    fun blocksTakeTheAverageColourAndAreAtLeastOnePixel() {
        val current = picture()
        val working = picture()
        // Area and block are both 4 x 4 pixels: 0.03125 x 128 = 4 and 0.0625 x 64 = 4.
        RectBlurFilter(RectF(0f, 0f, 0.03125f, 0.0625f), 0.03125f).applyTo(current, working)
        val block = (0 until 4).flatMap { x -> (0 until 4).map { y -> working.getPixel(x, y) } }.toSet()
        // Red 0, 2, 4, 6 averages 3; green 0, 3, 6, 9 averages 4.5, cut to 4 by integer division.
        assertEquals(setOf(Color.rgb(3, 4, 0)), block)
        assertEquals(current.getPixel(4, 0), working.getPixel(4, 0))

        val tiny = picture()
        // 0.001 x 128 truncates to 0 and is raised to 1, so each block is one pixel and no pixel
        // changes.
        RectBlurFilter(RectF(0f, 0f, 1f, 1f), 0.001f).applyTo(current, tiny)
        assertTrue(tiny.sameAs(current))
    }

    @Test
    fun pathFilterChangesOnlyInsideItsShape() {
        val shape = PointPath().apply { addPoint(0f, 0f); addPoint(1f, 0f); addPoint(0f, 1f) }
        val working = picture()
        PathFilter(shape, 0.1f).applyTo(picture(), working)
        // Block side 0.1 x 128 truncates to 12, so (1, 1) and (5, 5) share a block.
        assertEquals(working.getPixel(1, 1), working.getPixel(5, 5))
        // 95/128 + 45/64 is more than 1, so this pixel is outside the triangle and the clip keeps
        // its colour.
        assertEquals(picture().getPixel(95, 45), working.getPixel(95, 45))
        assertTrue(working.getPixel(1, 1) != picture().getPixel(1, 1))
    }

    @Test
    fun stackReplaysInOrderPopsAndCopiesApart() {
        val first = RectBlurFilter(RectF(0f, 0f, 0.5f, 1f), 0.05f)
        val second = RectBlurFilter(RectF(0.25f, 0f, 0.75f, 1f), 0.2f)
        val stack = FilterStack().apply { addAction(first); addAction(second) }
        val copy = stack.copy()
        stack.pop(1)
        assertTrue(replay(stack).sameAs(replay(FilterStack().apply { addAction(first) })))
        assertTrue(!replay(copy).sameAs(replay(stack)))

        // the second edit averages blocks that the first already pixelated
        val byHand = picture()
        first.applyTo(picture(), byHand)
        // This edit reads a copy that already holds the first edit, as FilterStack reads current.
        second.applyTo(byHand.copy(Bitmap.Config.ARGB_8888, false), byHand)
        assertTrue(replay(copy).sameAs(byHand))

        copy.pop(5)
        assertTrue(replay(copy).sameAs(picture()))
    }
}
