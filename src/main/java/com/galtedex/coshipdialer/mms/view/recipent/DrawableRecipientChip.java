package com.galtedex.coshipdialer.mms.view.recipent;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A chip that can also report its bounds and paint itself.
 */
public interface DrawableRecipientChip extends BaseRecipientChip {
    /**
     * Gets the bounds of this chip.
     * @return The bounds of this chip.
     */
	Rect getBounds();
     
    /**
     * Draw this chip.
     * @param canvas The canvas to draw into.
     */
	void draw(Canvas canvas);
}
