/*
 * Hands out blocks of up to 32 consecutive indices from a fixed-size float array. Each int in
 * freeCells is a bitmask of used cells for one 32-cell word, and a block never crosses a word.
 * allocate does a first-fit search word by word and bit by bit. allocRect4 reserves 8 floats and
 * writes a rectangle's four corners into base(). Cells are never freed.
 */
package de.brilaro.cewe.applib.core.utils;

import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;

/**
 * A FloatArray holds float values in a random access array. Blocks of up to 32
 * consecutive cells are allocated within a 32 cell word, the used cells are
 * tracked in a bit set.
 */
public class FloatArray {
	int size;
	float []elements;
	int []freeCells;

	public FloatArray(int len) {
		this.elements=new float[len];
		// One int per 32 cells, rounded up: len 40 gives 2 words.
		this.freeCells=new int[(len+31)/32];
		this.size=len;
	}

	public int allocate(int num) {
		if (num>32 || num<0) {
			throw new RuntimeException("cannot allocate this much: "+num);
		}
		// Builds num low bits, e.g. num 3 gives 0b111 and num 32 gives all ones.
		int mask=0;
		for (int i=0;i<num;i++) {
			mask<<=1;
			mask|=1;
		}

		int currentIndex=-1;
		for (int i=0;i<freeCells.length;i++) {
			for (int j=0;j<=32-num;j++) {
				if ((freeCells[i]&(mask<<j))!=0){
					continue;
				}
				currentIndex=i*32+j;
				// With size 40, word 1 covers 32..63 but only 32..39 exist, so 8 cells fit at 32
				// and 9 do not; allocate then returns -1.
				if (currentIndex+num>size) {
					break;
				}
				freeCells[i]|=(mask<<j);
				return currentIndex;
			}
		}
		return -1;
	}

	/**
	 * Returns the backing array itself; indices from allocate address it directly.
	 */
	public float[]base() {
		return elements;
	}
    /**
     * Writes x,y pairs clockwise from top-left: top-left, top-right, bottom-right, bottom-left.
     */
    static void rect4_to_floats(RectF r, float[]s, int index) {
        s[index+0]=r.left;
        s[index+1]=r.top;

        s[index+2]=r.right;
        s[index+3]=r.top;

        s[index+4]=r.right;
        s[index+5]=r.bottom;

        s[index+6]=r.left;
        s[index+7]=r.bottom;
    }

    static void rect4_to_floats(Rect r, float[]s, int index) {
        s[index+0]=r.left;
        s[index+1]=r.top;

        s[index+2]=r.right;
        s[index+3]=r.top;

        s[index+4]=r.right;
        s[index+5]=r.bottom;

        s[index+6]=r.left;
        s[index+7]=r.bottom;
    }

    /**
     * Returns -1 and writes nothing when no 8-cell block is free.
     */
    public int allocRect4(RectF r) {
	    int index=allocate(8);
	    if (index>=0) {
            rect4_to_floats(r, base(), index);
        }
        return index;
    }

    public int allocRect4(Rect r) {
        int index=allocate(8);
        if (index>=0) {
            rect4_to_floats(r, base(), index);
        }
        return index;
    }


}
