package com.brilaro.wdg;

public class UtilCanvas {

    private UtilCanvas() {
    }

    /**
     * The Rect fields are reused and overwritten by every call, so one instance must not draw from
     * several threads at once.
     */
    public static class Tileable {

        // reused rects to avoid allocations while drawing
        private Rect mSrcH = new Rect();
        private Rect mSrcV = new Rect();
        private Rect mDst = new Rect();

        /**
         * Stretches the source image into the given bounds.
         *
         * @param src          the source image
         * @param dst          the destination canvas
         * @param startX       the left start position
         * @param startY       the top start position
         * @param endX         the right end position
         * @param endY         the bottom end position
         * @param renderParams optional rendering properties
         */
        public void stretchHorStretchVer(IBitmap src, ICanvas dst, int startX, int startY, int endX, int endY, IPaint renderParams) {
            // The whole source is scaled into the target rectangle, so the aspect ratio follows
            // the target.
            mSrcH.set(0, 0, src.getWidth(), src.getHeight());
            mDst.set(startX, startY, endX, endY);
            dst.drawBitmap(src, mSrcH, mDst, renderParams);
        }

        /**
         * Tiles or clips the source image and pads at hor and ver without respecting remaining alignment.
         * <p/>
         * It will always tile by the full size of the image, but will clip the remaining unused area at the end
         * (partially transparent width/height pixels). This is the simplest variant and has no knowledge about target
         * fit or any other semantics
         *
         * @param src          the source image
         * @param dst          the destination canvas
         * @param startX       the left start position
         * @param startY       the top start position
         * @param endX         the right end position
         * @param endY         the bottom end position
         * @param renderParams optional rendering properties
         */
        public void tileHorVerSloppy(IBitmap src, ICanvas dst, int startX, int startY, int endX, int endY, IPaint
                renderParams) {

            final int srcW = src.getWidth();
            final int srcH = src.getHeight();

            // Every tile is drawn full size, so the last column and row may reach past endX and
            // endY, and clipping is left to the canvas. A source with zero width or height never
            // advances the loop.
            for (int x = startX; x < endX; x += srcW) {
                for (int y = startY; y < endY; y += srcH) {
                    dst.drawBitmap(src, x, y, renderParams);
                }
            }
        }

        /**
         * Tiles hor and ver and fills the remaining space by using a clipped last column and last row.
         * <p/>
         * The benefit of this variant is, that a full image (viewport) is always approx. the same if enlarged or
         * shifted
         *
         * @param src          the source image
         * @param dst          the destination canvas
         * @param startX       the left start position
         * @param startY       the top start position
         * @param endX         the right end position
         * @param endY         the bottom end position
         * @param renderParams optional rendering properties
         */
        public void tileHorVerExactly(IBitmap src, ICanvas dst, int startX, int startY, int endX, int endY, IPaint
                renderParams) {
            final int srcW = src.getWidth();
            final int srcH = src.getHeight();
            // Example: startX 10, endX 110 and srcW 30 give a remainder of 10 and full tiles at
            // 10, 40 and 70, ending at 100. srcW and srcH must be non-zero, or % throws
            // ArithmeticException.
            final int rightRemainingW = (endX - startX) % srcW;
            // Despite the name, this is the x coordinate where the full tiles end, not a count.
            final int fullHorCnt = endX - rightRemainingW;
            final int bottomRemainingH = (endY - startY) % srcH;
            final int fullVerCnt = endY - bottomRemainingH;

            mSrcH.set(0, 0, rightRemainingW, srcH);
            mSrcV.set(0, 0, srcW, bottomRemainingH);
            mDst.set(0, 0, rightRemainingW, bottomRemainingH);

            // Declared outside the loops so the clipped strips below start where the full tiles
            // stopped.
            int x;
            int y;
            for (x = startX; x < fullHorCnt; x += srcW) {
                for (y = startY; y < fullVerCnt; y += srcH) {
                    // inner space
                    dst.drawBitmap(src, x, y, renderParams);
                }
            }
            // vertical
            mDst.set(x, startY, x + rightRemainingW, startY + srcH);
            // Last column: the left rightRemainingW pixels of the source, drawn once per full row.
            for (y = startY; y < fullVerCnt; y += srcH) {
                mDst.offsetTo(x, y);
                dst.drawBitmap(src, mSrcH, mDst, renderParams);
            }

            // horizontal
            mDst.set(startX, y, startX + srcW, y + bottomRemainingH);
            // Last row: the top bottomRemainingH pixels of the source, drawn once per full column
            // at the y where the full rows ended.
            for (x = startX; x < fullHorCnt; x += srcW) {
                mDst.offsetTo(x, y);
                dst.drawBitmap(src, mSrcV, mDst, renderParams);
            }

            // corner
            mSrcV.set(0, 0, rightRemainingW, bottomRemainingH);
            mDst.set(x, y, x + rightRemainingW, y + bottomRemainingH);
            dst.drawBitmap(src, mSrcV, mDst, renderParams);

        }

        /**
         * Tiles hor without respecting the remaining last column and stretches ver into the given bounds. See also
         * {@link #tileHorExactlyStretchVer}.
         * <p/>
         * The benefit of this variant is, that we can assume to not having ver clipping for the source. The drawback
         * is, that we typically have overblurring on upcaling
         *
         * @param src          the source image
         * @param dst          the destination canvas
         * @param startX       the left start position
         * @param startY       the top start position
         * @param endX         the right end position
         * @param endY         the bottom end position
         * @param renderParams optional rendering properties
         */
        public void tileHorSloppyStretchVer(IBitmap src, ICanvas dst, int startX, int startY, int endX, int endY,
                IPaint renderParams) {

            final int srcW = src.getWidth();

            mSrcH.set(0, 0, srcW, src.getHeight());
            // Each tile keeps the source width and is stretched to the full height. The last one
            // may reach past endX.
            mDst.set(0, 0, srcW, endY - startY);

            for (int x = startX; x < endX; x += srcW) {
                mDst.offsetTo(x, startY);
                dst.drawBitmap(src, mSrcH, mDst, renderParams);
            }
        }

        /**
         * Stretches hor, but tiles ver without respecting the remaining last row.
         * <p/>
         * The benefit/application is, that we can assume to not having hor clipping for the source. The drawback is,
         * that we typically have overblurring on upcaling
         *
         * @param src          the source image
         * @param dst          the destination canvas
         * @param startX       the left start position
         * @param startY       the top start position
         * @param endX         the right end position
         * @param endY         the bottom end position
         * @param renderParams optional rendering properties
         */
        public void stretchHorTileVerSloppy(IBitmap src, ICanvas dst, int startX, int startY, int endX, int endY,
                IPaint renderParams) {

            final int srcH = src.getHeight();

            mSrcH.set(0, 0, src.getWidth(), srcH);
            // Each tile keeps the source height and is stretched to the full width. The last one
            // may reach past endY.
            mDst.set(0, 0, endX - startX, srcH);

            for (int y = startY; y < endY; y += srcH) {
                mDst.offsetTo(startX, y);
                dst.drawBitmap(src, mSrcH, mDst, renderParams);
            }
        }

        /**
         * Stretches hor, but tiles ver and clips the remaining last row (bottom).
         * <p/>
         * The benefit/application is, that we can assume to not having hor clipping for the source. The drawback is,
         * that we typically have overblurring on upcaling hor
         *
         * @param src          the source image
         * @param dst          the destination canvas
         * @param startX       the left start position
         * @param startY       the top start position
         * @param endX         the right end position
         * @param endY         the bottom end position
         * @param renderParams optional rendering properties
         */
        public void stretchHorTileVerExactly(IBitmap src, ICanvas dst, int startX, int startY, int endX, int endY, IPaint
                renderParams) {

            final int srcH = src.getHeight();
            // Example: startY 0, endY 250 and srcH 100 give two full rows ending at 200 and a 50
            // px remainder.
            final int remainingHeight = (endY - startY) % srcH;
            final int fullVerLen = endY - remainingHeight;

            mSrcH.set(0, 0, src.getWidth(), srcH);
            mDst.set(0, 0, endX - startX, srcH);
            int y;
            for (y = startY; y < fullVerLen; y += srcH) {
                mDst.offsetTo(startX, y);
                dst.drawBitmap(src, mSrcH, mDst, renderParams);
            }

            // well we may need to clip the last row
            mSrcH.set(0, 0, src.getWidth(), remainingHeight);
            // Left and right span the full target width. The clipped row takes
            // the top remainingHeight pixels of the source.
            mDst.set(startX, y, endX, y + remainingHeight);
            dst.drawBitmap(src, mSrcH, mDst, renderParams);
        }

        /**
         * Stretches ver, but tiles hor and clips the remaining last column.
         * <p/>
         * The benefit/application is, that we can assume to not having ver clipping for the source. The drawback is,
         * that we typically have overblurring on upcaling ver
         *
         * @param src          the source image
         * @param dst          the destination canvas
         * @param startX       the left start position
         * @param startY       the top start position
         * @param endX         the right end position
         * @param endY         the bottom end position
         * @param renderParams optional rendering properties
         */
        public void tileHorExactlyStretchVer(IBitmap src, ICanvas dst, int startX, int startY, int endX, int endY,
                IPaint renderParams) {
            final int srcW = src.getWidth();
            // Symmetric to stretchHorTileVerExactly: full columns up to fullHorLen, then a column
            // clipped to remainingWidth.
            final int remainingWidth = (endX - startX) % srcW;
            final int fullHorLen = endX - remainingWidth;

            mSrcH.set(0, 0, srcW, src.getHeight());
            mDst.set(0, 0, srcW, endY - startY);

            int x;
            for (x = startX; x < fullHorLen; x += srcW) {
                mDst.offsetTo(x, startY);
                dst.drawBitmap(src, mSrcH, mDst, renderParams);
            }

            // well we may need to clip the last column
            mSrcH.set(0, 0, remainingWidth, src.getHeight());
            // Top and bottom span the full target height. The clipped column
            // takes the left remainingWidth pixels of the source.
            mDst.set(x, startY, x + remainingWidth, endY);
            dst.drawBitmap(src, mSrcH, mDst, renderParams);
        }


    }
}
