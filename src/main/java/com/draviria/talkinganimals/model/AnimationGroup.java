/*
 * Models a touch hotspot: a named group of animations triggered by one event type inside a
 * rectangle on screen. The constructor reads the group JSON and works out scale factors from the
 * window size against an 800x480 reference layout. It scales the radii at once, but x and y stay
 * in layout units until scaleHotspots maps them to screen pixels. TABundle calls scaleHotspots,
 * then uses isClicked and getRandomAnimation to choose what to play for a touch.
 */
package com.draviria.talkinganimals.model;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.utils.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationGroup {
	
	/**
	 * The descriptions "fixed" and "dynamic" are compared with the JSON trigger_type in
	 * scaleHotspots. The numeric value is not read in this class.
	 */
	private enum TriggerType {
		FIXED(0,"fixed"), 
		DYNAMIC(1,"dynamic");
		private final int value;
	    private final String description;
	    TriggerType(int value, String desc) {
	        this.value = value;
	        this.description = desc;
	    }
	    public int getValue() { return value; }
	    public String getDescription() { return description; }
	}
	
	private String name;
	private String eventType;
	private ArrayList<TAAnimation> animations;
	private String triggerType;
	private float xRadius, yRadius, x, y;
	/**
	 * Reference layout size in which the JSON coordinates and radii are given: 480 wide, 800 tall.
	 */
	private float containerHeight = 800;
	private float containerWidth = 480;
	private float scale, heightScale, widthScale;
	private boolean isSetHotspots;
	private boolean stretchable; 
	
	public AnimationGroup(JSONObject agJson, JSONArray allAnimations, Map<String, Object> window) throws JSONException {
		name = agJson.getString("name");
		triggerType = agJson.getString("trigger_type");
		stretchable = false;
		// Figure out scaling accordingly
		heightScale = (Float)window.get("windowHeight")/containerHeight;
		widthScale = (Float)window.get("windowWidth")/containerWidth;
		// Uniform scale is the smaller of the two axis factors. For example, a 720x1600 window
		// gives widthScale 1.5, heightScale 2.0 and scale 1.5.
		scale = (widthScale > heightScale)?heightScale:widthScale;
		xRadius = agJson.getInt("x_radius")*scale;
		yRadius = agJson.getInt("y_radius")*scale;
		x = agJson.getInt("x");
		y = agJson.getInt("y");
		setEventType(agJson.getString("event_type"));
		setAnimationsFromJson(agJson.getJSONArray("animation"), allAnimations);
		Log.d("TALKING_ANIMALS", "AnimationGroup "+name+" created");
	}
	
	public void setAnimations(ArrayList<TAAnimation> animations) {
		this.animations = animations;
	}

	public ArrayList<TAAnimation> getAnimations() {		
		return animations;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	// Same Animation model consisting of single/multiple animations
	private void setAnimationsFromJson(JSONArray animationsJson, JSONArray allAnimations) {
		ArrayList<TAAnimation> animations = new ArrayList<TAAnimation>();
		try {
			for(int i =0; i<animationsJson.length(); i++){
				// Animation names with no matching entry in allAnimations are skipped silently.
				JSONObject animation = Utility.findByProperty("name", animationsJson.getString(i), allAnimations);
				if(animation != null)
					animations.add(new TAAnimation(animation));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setAnimations(animations);
	}

	public TAAnimation getRandomAnimation() {
		// Picks a uniformly random index from 0 to size-1. An empty animation list makes get
		// throw.
		TAAnimation animation = animations.get((int) (animations.size()*Math.random()));
		Log.d("TALKING_ANIMALS", "picked up Animation : "+animation.getName()+" from size "+animations.size());
		return animation;
	}

	public static AnimationGroup findByName(List<AnimationGroup> collection, String value) {
		for (AnimationGroup item : collection) {
			if (item.getName().equals(value)) {
				return item;
			}
		}
		return null;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getX() {
		return x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getY() {
		return y;
	}
	
	public boolean isClicked(float x_touch, float y_touch) {
		// The hit area is an axis-aligned rectangle of half-size xRadius by yRadius, with strict
		// bounds, so a touch exactly on the edge misses.
		return (x + xRadius >x_touch && x - xRadius < x_touch && y - yRadius < y_touch && y + yRadius >y_touch);
	}
	
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	public void scaleHotspots(boolean _stretchable, boolean reset) {
		// Without reset, scaling happens only the first time. A group shared by several bundles
		// keeps the stretchable choice of the first caller.
		if(reset || !isSetHotspots) {
			isSetHotspots = true;
			stretchable = _stretchable;
			if (stretchable || !triggerType.equals(TriggerType.DYNAMIC.getDescription())) {
				Log.d("TALKING_ANIMALS", "stretchable vid or fixed button "+ name);
				x *= widthScale;
				y *= heightScale;
			} else {
				// Non-stretchable dynamic hotspots are scaled uniformly and centred in the
				// leftover space. With the 720x1600 example, y=400 becomes 400*1.5 + 0.5*800/2 =
				// 800, the vertical centre.
				x = x*scale + (widthScale-scale)*containerWidth/2;
				y = y*scale + (heightScale-scale)*containerHeight/2;				
			}
			Log.d("TALKING_ANIMALS", "Registered button "+name+" at : "+x+", "+ y+" with dia "+xRadius+", "+yRadius);
		}
	}
}
