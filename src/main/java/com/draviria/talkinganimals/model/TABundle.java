/*
 * Describes one animal bundle: its store data, its on-disk files and the animations it plays. The
 * constructor reads the bundle JSON and the user's purchased and downloaded lists. It scales every
 * listed animation group's hotspots and looks up the idle, listen, talk and start animations by
 * the naming pattern name plus a suffix. At runtime, getAnimation maps a touch to an animation,
 * and startDefaultAnimation hands the bundle to an AnimationDaemon and starts the idle loop.
 */
package com.draviria.talkinganimals.model;

import com.draviria.talkinganimals.Animator.AnimationDaemon;
import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.utils.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TABundle implements Comparable<TABundle> {

	/**
	 * Every file path is built as EXTERNAL_STORAGE_PATH + "/bundles/" + name + "/" + name +
	 * suffix. For a bundle "cat", the video is .../bundles/cat/cat.mp4.
	 */
	private static String BASEPATH = "/bundles";
	private static String PREVIEW_IMAGE_SUFFIX = "_preview.png";
	private static String PREVIEW_THUMBNAIL_SUFFIX = "_preview_thumbnail.png";
	private static String VIDEO_EXTENSION = ".mp4";

	private static final String BACKGROUND_SUFFIX = "_background.png";
	private static String IDLE_ANIMATION_SUFFIX = "_idle";
	private static String LISTEN1_ANIMATION_SUFFIX = "_listen1";
	private static String LISTEN2_ANIMATION_SUFFIX = "_listen2";
	private static String TALK1_ANIMATION_SUFFIX = "_talk1";
	private static String TALK2_ANIMATION_SUFFIX = "_talk2";
	private static String TALK3_ANIMATION_SUFFIX = "_talk3";
	private static String START_ANIMATION_SUFFIX = "_start";

	private String name;
	private String displayName;
	private String description;
	private int cost;
	private int displayOrder;
	private boolean isPurchased;
	private boolean isDownloaded;
	private boolean active;
	// Video related data
	private String videoPath;

	private TAAnimation idleAnimation;
	private TAAnimation listen1Animation;
	private TAAnimation listen2Animation;
	private TAAnimation talk1Animation;
	private TAAnimation talk2Animation;
	private TAAnimation talk3Animation;
	private TAAnimation startAnimation;
	private List<String> agNames;
	private String purchaseText;
	private boolean stretchable;

	public TABundle(JSONObject json, JSONArray allAnimations, JSONObject userJson, Map<String, Object> appResources) throws JSONException {
		this.name = json.getString("name");
		this.displayName = json.getString("display_name");
		Log.d("TALKING_ANIMALS", "#############initializing bundle: "+name+" with "+json.toString());
		this.description = json.getString("description");
		// A bundle counts as purchased or downloaded when its name appears in the matching array
		// of the user JSON.
		this.isPurchased = (Utility.findInArray(userJson.getJSONArray("purchased_bundles"), name)!=null);
		this.isDownloaded = (Utility.findInArray(userJson.getJSONArray("downloaded_bundles"), name)!=null);
		this.active = json.getBoolean("active");
		this.stretchable = json.getBoolean("stretchable");
		this.cost = json.getInt("cost");
		this.displayOrder = json.getInt("display_order");
		JSONArray agArray = json.getJSONArray("animation_group");
		agNames = new ArrayList<String>();
		for (int i = 0; i < agArray.length(); i++) {
			String agName = agArray.getString(i);
			agNames.add(agName);
			@SuppressWarnings("unchecked")
			AnimationGroup aGroup = AnimationGroup.findByName((List<AnimationGroup>)appResources.get("animation_group"), agName);
			aGroup.scaleHotspots(stretchable, false);
		}
		// Setup initial data for video
		this.setVideoPath(CONSTANTS.EXTERNAL_STORAGE_PATH + BASEPATH + "/" + name
				+ "/" + name + VIDEO_EXTENSION);

		// lookup all of the animations
		JSONObject idle_animation = Utility.findByProperty("name", name + IDLE_ANIMATION_SUFFIX, allAnimations);
		// Animations are looked up as name + suffix, such as "cat_idle". A missing entry leaves
		// its field null, so the getters and the arrays below can hold nulls.
		JSONObject listen1_animation = Utility.findByProperty("name", name + LISTEN1_ANIMATION_SUFFIX, allAnimations);
		JSONObject listen2_animation = Utility.findByProperty("name", name + LISTEN2_ANIMATION_SUFFIX, allAnimations);
		JSONObject talk1_animation = Utility.findByProperty("name", name + TALK1_ANIMATION_SUFFIX, allAnimations);
		JSONObject talk2_animation = Utility.findByProperty("name", name + TALK2_ANIMATION_SUFFIX, allAnimations);
		JSONObject talk3_animation = Utility.findByProperty("name", name + TALK3_ANIMATION_SUFFIX, allAnimations);
		// Create the associated animations for this bundle
		if(idle_animation != null)
			this.idleAnimation = new TAAnimation(idle_animation);
		if(listen1_animation != null)
			this.listen1Animation = new TAAnimation(listen1_animation);
		if(listen2_animation != null)
			this.listen2Animation = new TAAnimation(listen2_animation);
		if(talk1_animation != null)
			this.talk1Animation = new TAAnimation(talk1_animation);
		if(talk2_animation != null)
			this.talk2Animation = new TAAnimation(talk2_animation);
		if(talk3_animation != null)
			this.talk3Animation = new TAAnimation(talk3_animation);
		JSONObject start_animation = Utility.findByProperty("name", name + START_ANIMATION_SUFFIX , allAnimations);
		if(start_animation != null)
			this.startAnimation = new TAAnimation(start_animation);
	}

	/*
	 * Returns the path to the preview image on file system.
	 */
	public String getPreviewImagePath() {
		String path = CONSTANTS.EXTERNAL_STORAGE_PATH + BASEPATH + "/" + this.name + "/"
				+ this.name + PREVIEW_IMAGE_SUFFIX;
		return path;
	}

	public String getPreviewThumbnailParentPath() {
		// The parent and child paths concatenated give the same string as getPreviewThumbnailPath.
		String path = CONSTANTS.EXTERNAL_STORAGE_PATH + BASEPATH + "/" + this.name + "/";
		return path;
	}

	public String getPreviewThumbnailChildPath() {
		String path = this.name + PREVIEW_THUMBNAIL_SUFFIX;
		return path;
	}
	
	/*
	 * Returns the path to preview image thumbnail
	 */
	public String getPreviewThumbnailPath() {
		String path = CONSTANTS.EXTERNAL_STORAGE_PATH + BASEPATH + "/" + this.name + "/"
				+ this.name + PREVIEW_THUMBNAIL_SUFFIX;
		return path;
	}

	public String getBundleDirectoryPath() {
		String path = CONSTANTS.EXTERNAL_STORAGE_PATH + BASEPATH + "/" + this.name;
		return path;
	}

	public String getName () {
		return this.name;
	}

	public String getDisplayName () {
		return this.displayName;
	}

	public String getDescription() {
		return this.description;
	}

	public int getCost () {
		return this.cost;
	}

	public int getDisplayOrder() {
		return this.displayOrder;
	}

	public boolean isPurchased() {
		return this.isPurchased;
	}

	public boolean isDownloaded() {
		return this.isDownloaded;
	}



	public TAAnimation getAnimation(float x_, float y_, List<AnimationGroup> aGroupList, String eventType) {
		// Groups are checked in the order listed in the bundle JSON. The first group that contains
		// the point and has the matching event type decides the result. Names not found in
		// aGroupList are skipped, and null means no hotspot was hit.
		for (String agName : this.agNames) {
			Log.d("TALKING_ANIMALS", "################### searching : "+agName+" in bundle "+ name);
			AnimationGroup aGroup = AnimationGroup.findByName(aGroupList, agName);
			if(aGroup!=null)
				if(aGroup.isClicked(x_, y_) && aGroup.getEventType().equals(eventType))
					return aGroup.getRandomAnimation();
		}		
		return null;
	}

	public static TABundle findByName(List<TABundle> collection, String name) {
		// A null collection and a name that is not found both give null.
		if(collection!=null)
			for (TABundle item : collection) {
				if (item.getName().equals(name)) {
					return item;
				}
			}
		else
			return null;
		return null;
	}

	public void setIdleAnimation(TAAnimation idleAnimation) {
		this.idleAnimation = idleAnimation;
	}

	public TAAnimation getIdleAnimation() {
		return idleAnimation;
	}

	public TAAnimation[] getListeningAnimation(){
		// Array order fixes which listen clip is at index 0 or 1; entries may be null.
		TAAnimation[] listeningAnimationList = { this.listen1Animation,
				this.listen2Animation };
		return listeningAnimationList;
	}

	public TAAnimation[] getPlaybackAnimation(){
		TAAnimation[] playbackAnimationList = { this.talk1Animation,
				this.talk2Animation,
				this.talk3Animation };
		return playbackAnimationList;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void startDefaultAnimation(AnimationDaemon aDaemon) {
		Log.d("TALKING_ANIMALS", "#################Activating bundle : "+ getName());
		Log.w("TA_DEBUG", "**Starting Default Animation**");
		// Play idle on startup		
		if (!aDaemon.hasVideo(videoPath)) {
			Log.w("TA_DEBUG", "**Calling aDaemon.setBundle**");
			aDaemon.setBundle(this);
		}
		Log.w("TA_DEBUG", "**Playing Idle animation**");
		aDaemon.playIdleAnimation();
	}

	@Override
	public int compareTo(TABundle another) {
		// Same ascending display-order comparison as PurchaseBundle.
		return this.displayOrder - another.getDisplayOrder();
	}

	public String getBackgroundpath() {
		return CONSTANTS.EXTERNAL_STORAGE_PATH + BASEPATH + "/" + this.name + "/"
		+ this.name + BACKGROUND_SUFFIX;
	}

	public TAAnimation getStartAnimation() {
		return startAnimation;
	}

	public void setStartAnimation(TAAnimation startAnimation) {
		this.startAnimation = startAnimation;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean isStretchable() {
		return stretchable;
	}
}
