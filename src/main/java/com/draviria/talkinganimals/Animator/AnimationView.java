/*
 * A VideoView whose measured size is either the exact stored width and height or a 480 by 800
 * reference box scaled to fit them, chosen by the stretch flag.
 */
package com.draviria.talkinganimals.Animator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AnimationView extends VideoView
{
	int height = 0;
	int width = 0;
	private boolean stretch = false;
	
	public AnimationView(Context context)
	{
		super(context);
	}
	
	public AnimationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Height comes first; the values take effect on the next measure pass.
	 */
	public void setDimensions(int h, int w)
	{
		height = h;
		width= w;
	}
	
	public void stretchVideo()
	{
		stretch = true;
	}
	
	public void unStretchVideo()
	{
		stretch = false;
	}

    /**
     * Takes the smaller of the two axis ratios so the box fits both ways: 1080 by 1920 gives 2.25
     * against 2.4, so 2.25.
     */
    public static float getScale (int width, int height )
    {
        float sWidth = 480f;
        float sHeight = 800f;

        float widthScale = width / sWidth;
        float heightScale = height / sHeight;

        //Use the smaller scale for aspect ratio maintenence.
        if (widthScale > heightScale)
        {
            return heightScale;
        }

        return widthScale;
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	// Measure specs are ignored; unstretched, a 1080 by 1920 size measures 1080 by 1800.
    	if(!stretch)
    	{
            float sHeight = 800f;
            float sWidth = 480f;
            float scale = getScale(width, height);
            setMeasuredDimension((int)((sWidth * scale)), (int)((sHeight * scale)));
    	}
    	else
    		setMeasuredDimension(width, height);
        
    }
}
