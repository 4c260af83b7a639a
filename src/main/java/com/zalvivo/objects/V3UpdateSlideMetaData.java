/*
 * Describes one slide: its layout type, a description, and background and second-image resource
 * IDs. The constructor fills all four through the setters, and later setters can change any of
 * them.
 */
package com.zalvivo.objects;

public class V3UpdateSlideMetaData {
	
	private SlidesType slideType;
	private String description;
	private int bgResID;
	/**
	 * Set from the constructor's img2 argument.
	 */
	private int img2ResID;
	
	
	public int getImg2ResID() {
		return img2ResID;
	}
	public void setImg2ResID(int img2ResID) {
		this.img2ResID = img2ResID;
	}
	public SlidesType getSlideType() {
		return slideType;
	}
	public void setSlideType(SlidesType slideType) {
		this.slideType = slideType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getBgResID() {
		return bgResID;
	}
	public void setBgResID(int bgResID) {
		this.bgResID = bgResID;
	}
	
	/**
	 * The three layout kinds a slide can have.
	 */
	public enum SlidesType {
		SlidesTypeSimple,
		SlidesTypeSimpleDetail,
		SlidesTypeDetailed
	}
	
	public V3UpdateSlideMetaData(SlidesType st, String description, int bgResID, int img2) {
		setSlideType(st);
		setDescription(description);
		setBgResID(bgResID);
		setImg2ResID(img2);
	}

}
