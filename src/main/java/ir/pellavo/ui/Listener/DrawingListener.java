/*
 * Three drawing callbacks: start, round end with its Painting, and shape end with its
 * UserShapeDrawing.
 */
package ir.pellavo.ui.Listener;

import ir.pellavo.model.painting.Painting;
import ir.pellavo.model.websocket.UserShapeDrawing;

public interface DrawingListener {
    void onDrawingStart();

    void onDrawingRoundEnd(Painting painting);

    void onDrawingShapeEnd(UserShapeDrawing userShapeDrawing);

}
