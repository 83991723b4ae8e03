/*
 * Draws its children rotated and scaled about the frame's centre. Touch points are mapped back
 * through the inverse transform, so they reach the first child in untransformed coordinates.
 * setRotation and setScale only mark the matrix dirty, and the next draw or getMatrix call
 * rebuilds it.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class RotatableFrameLayout extends FrameLayout
{
    private Matrix matrix;
    private Matrix inverseMatrix;
    private float[] touchPoints;
    {
    	matrix = new Matrix();
    	inverseMatrix = new Matrix();
    	touchPoints = new float[2];
	}
    
    private float rotation;
    private float scale = 1.0f;
    
    private Camera camera;
    {
    	camera = new Camera();
	}
    
    /**
     * Starts false, so both matrices stay identity until setRotation or setScale is called.
     */
    private boolean dirty;
    
    public RotatableFrameLayout(Context context)
    {
        super(context, null, 0);
    }
    
    private void updateMatrix()
    {
    	if (dirty)
    	{
	        camera.save();
	    
	        // The camera's Z rotation gives a plain 2D rotation matrix. save and restore leave the
	        // camera unchanged for the next rebuild.
	        camera.rotateZ(rotation);
	        camera.getMatrix(this.matrix);
	    
	        camera.restore();
	    
	        // scale and rotate around the center of the frame.
	        float preTranslateX = -(getWidth()/2);
	        float preTranslateY = -(getHeight()/2);
	        float postTranslateX = (getWidth()/2);
	        float postTranslateY = (getHeight()/2);
	        // The resulting order is: shift the centre to the origin, rotate, scale, shift back.
	        // The centre comes from the size at the time of this rebuild, with integer halving;
	        // for example, a 101 px width centres on 50.
	        this.matrix.postScale(scale, scale);
	        this.matrix.preTranslate(preTranslateX, preTranslateY);
	        this.matrix.postTranslate(postTranslateX, postTranslateY);
	        // The inverse comes from the same rebuild, so touch mapping matches what was last
	        // drawn.
	        this.matrix.invert(this.inverseMatrix);
	        
	        this.dirty = false;
    	}
    }

    @Override
    protected final void dispatchDraw(Canvas canvas)
    {
    	updateMatrix();
        
        canvas.save();
        canvas.concat(this.matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
    
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event)
    {
        // inverse rotate event location
        float[] points = this.touchPoints;
        points[0] = event.getX();
        points[1] = event.getY();
        
        // Uses the inverse from the last rebuild. The event's own location is overwritten rather
        // than copied.
        this.inverseMatrix.mapPoints(points);
        event.setLocation(points[0], points[1]);

        // When there is a child, only the first one gets the event.
        if (this.getChildCount() > 0)
        	return this.getChildAt(0).dispatchTouchEvent(event);
        else
        	return super.dispatchTouchEvent(event);
    }
    
    @Override
    public final Matrix getMatrix()
    {
    	this.updateMatrix();
        return this.matrix;
    }

    @Override
    public final void setRotation(final float angle)
    {
    	// The angle is taken in radians and negated; for example, π/2 gives -90 degrees.
    	this.rotation = (float)-Math.toDegrees(angle);
    	this.dirty = true;
        invalidate();
    }
    
    public final void setScale(final float scaleFactor)
    {
    	this.scale = scaleFactor;
    	this.dirty = true;
        invalidate();
    }
}
