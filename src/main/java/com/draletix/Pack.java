/*
 * Holds a pack's descriptive, pricing and thumbnail data and builds it from either a JSONObject or
 * a map of string values. packFromJSON and packFromDict read the same keys but differ on missing
 * values, giving "" and null respectively for strings. Both take the download flag from
 * SmartToyUserDefaults under a key built from id and version, keep thumbnail hashes only when
 * present, and pass content details through setContentDetails, which strips some characters. copy
 * rebuilds a pack through the same setters. isThumbPresentRemotely checks the hashes together with
 * SmartToyApplication.getInstance().isHD() and SmartToy.isTablet().
 */
package com.draletix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.draletix.android.SmartToyApplication;

import java.util.HashMap;

import org.json.JSONObject;

public class Pack {

	
	/**
	 * The annotations give Gson each field's JSON key. packFromJSON reads the same keys by hand,
	 * apart from download and the "json" fallback for contentDetails.
	 */
	@Expose
	@SerializedName("name")
	private String _name;
	
	@Expose
	@SerializedName("id")
	private String _packID;
	
	@Expose
	@SerializedName("partnerID")	
	private String _partnerID;
	
	@Expose
	@SerializedName("tags")	
	private String _tags; 
	
	@Expose
	@SerializedName("description")	
	private String _description;
	
	@Expose
	@SerializedName("descriptionLong")	
	private String _descriptionLong; 
	
	@Expose
	@SerializedName("price")	
	private String _price; 
	
	@Expose
	@SerializedName("questions")	
	private String _questions;
	
	@Expose
	@SerializedName("thumbnail")
	private String _thumbnail;
	
	@Expose
	@SerializedName("thumbnailLarge")
	private String _thumbnailLarge;
	
	@Expose
	@SerializedName("thumbnailHash")
	private String _thumbnailHash;
	
	@Expose
	@SerializedName("thumbnailLargeHash")
	private String _thumbnailLargeHash;
	
	@Expose
	@SerializedName("versionId")	
	private String _versionID;
		
	/**
	 * Boxed flags are null on a Pack made with new Pack() until set; both factories set activated
	 * and purchased to non-null values.
	 */
	@Expose
	@SerializedName("activated")		
    private Boolean _activated;


    @Expose
    @SerializedName("purchased")
    private Boolean _purchased;
		
	/**
	 * NaN when packFromJSON finds no filesCount; packFromDict never sets it, so it stays 0.
	 */
	@Expose
	@SerializedName("filesCount")			
	private float _filescount;
	
	@Expose
	@SerializedName("download")			
	private Boolean _download;
	
	@Expose
	@SerializedName("contentDetails")			
	private String _contentDetails;
		
	/**
	 * Missing keys give "" for strings (the hashes stay null), false for flags and NaN for
	 * filesCount. The download flag comes from the stored user defaults rather than the JSON. Its
	 * key is built from id and version, for example "PackDownload_42_3", or "PackDownload__3" when
	 * id is missing.
	 */
	public static Pack packFromJSON(JSONObject dict){
	    // Every string setter gets a value here, so the pack holds no null strings except the two
	    // hashes and contentDetails.
	    Pack pack = new Pack();
	    
	    pack.setName(dict.optString("name"));
	    pack.setPackID(dict.optString("id"));
	    pack.setTags( dict.optString("tags"));
	    pack.setPartnerID(dict.optString("partnerID"));
	    pack.setDescription(dict.optString("description"));
	    pack.setDescriptionLong(dict.optString("descriptionLong"));	
	    pack.setPrice(dict.optString("price"));
	    pack.setQuestions(dict.optString("questions"));
	    pack.setThumbnail(dict.optString("thumbnail"));
	    pack.setThumbnailLarge( dict.optString("thumbnailLarge"));
	    pack.setVersionID(dict.optString("versionId"));
	    pack.setActivated(dict.optBoolean("activated"));
	    pack.setPurchased(dict.optBoolean("purchased"));
	    pack.setFilescount((float) dict.optDouble("filesCount"));
	        
	    // The key is built only after id and version are set, because it reads them back through
	    // the getters.
	    String key = String.format("PackDownload_%s_%s", pack.getPackID(), pack.getVersionID());
	        
	    pack.setDownload(SmartToyUserDefaults.getBooleanValue(key));
	        
	    // The null fallback keeps a missing hash null, which isThumbPresentRemotely reads as no
	    // remote thumbnail.
	    String tHash = dict.optString("thumbnailHash", null); // Pack thumbnail hash
	    if (tHash != null) {
	            pack.setThumbnailHash( tHash);
	    }
	    tHash = dict.optString("thumbnailLargeHash", null); // Pack large thumbnail hash
	    if (tHash != null) {
	            pack.setThumbnailLargeHash( tHash);
	    }
	    // Content details, falling back to the "json" entry
	    String contentDetails = dict.optString("contentDetails"); 
	    // optString gives "" for a missing key, so an empty check is enough. When both keys are
	    // empty, contentDetails stays null.
	    if (!contentDetails.equals("")) {
	       pack.setContentDetails(contentDetails);
	    } else {
	     contentDetails = dict.optString("json"); 
	     if (!contentDetails.equals("")) {
	         pack.setContentDetails( contentDetails);
	     }
	    }
	    
	   return pack;
	}	
	
	/**
	 * Each value is cast to String, so a value of another type throws ClassCastException. Missing
	 * keys give null rather than "". Activated and purchased are true only for "true" in any
	 * letter case, and null gives false. filesCount is left at 0.
	 */
	public static Pack packFromDict(HashMap<String, Object> dict){
	    Pack pack = new Pack();
	    
	    pack.setName((String)dict.get("name"));
	    pack.setPackID((String) dict.get("id"));
	    pack.setTags((String) dict.get("tags"));
	    pack.setPartnerID((String) dict.get("partnerID"));
	    pack.setDescription((String)dict.get("description"));
	    pack.setDescriptionLong((String)dict.get("descriptionLong"));	
	    pack.setPrice((String) dict.get("price"));
	    pack.setQuestions((String) dict.get("questions"));
	    pack.setThumbnail ((String) dict.get("thumbnail"));
	    pack.setThumbnailLarge((String) dict.get("thumbnailLarge"));
	    pack.setVersionID((String) dict.get("versionId"));
	    pack.setActivated(Boolean.valueOf((String) dict.get("activated")));
        pack.setPurchased(Boolean.valueOf((String) dict.get("purchased")));
	        
	    // String.format writes a missing id or version as "null", for example
	    // "PackDownload_null_3".
	    String key = String.format("PackDownload_%s_%s", pack.getPackID(), pack.getVersionID());
	        
	    pack.setDownload(SmartToyUserDefaults.getBooleanValue(key));
	        
	    String tHash = (String) dict.get("thumbnailHash"); // Pack thumbnail hash
	    if (tHash != null) {
	            pack.setThumbnailHash( tHash);
	    }
	    tHash = (String) dict.get("thumbnailLargeHash"); // Pack large thumbnail hash
	    if (tHash != null) {
	            pack.setThumbnailLargeHash( tHash);
	    }
	    // Content details, falling back to the "json" entry
	    String contentDetails = (String) dict.get("contentDetails"); 
	    // HashMap.get returns null for a missing key, so null is checked before emptiness.
	    if (contentDetails != null && !contentDetails.equals("")) {
	       pack.setContentDetails(contentDetails);
	    } else {
	     contentDetails = (String) dict.get("json"); 
	     if (contentDetails != null && !contentDetails.equals("")) {
	         pack.setContentDetails( contentDetails);
	     }
	    }
	    
	   return pack;
	}	
	
	public Boolean isPurchased() {
		return _purchased;
	}
	
	public void setPurchased(Boolean purchased) {
		_purchased = purchased;
	}

	public Boolean isActivated() {
		return _activated;
	}
	public void setActivated( Boolean activated) {
		_activated = activated;
	}	
    /**
     * Mirrors the stored PackDownload_<id>_<version> flag at build time; setting it here does not
     * write that flag back.
     */
    public Boolean isDownload() {
		return _download;
	}
    public void setDownload( Boolean download) {
		_download = download;
	}
	public String getName() {
		return _name;
	}
	public void setName( String _name) {
		this._name = _name;
	}
	public String getPackID() {
		return _packID;
	}
	public void setPackID( String _packID) {
		this._packID = _packID;
	}
	public String getPartnerID() {
		return _partnerID;
	}
	public void setPartnerID( String _partnerID) {
		this._partnerID = _partnerID;
	}
	public String getTags() {
		return _tags;
	}
	public void setTags( String _tags) {
		this._tags = _tags;
	}
	public String getDescription() {
		return _description;
	}
	public void setDescription( String _description) {
		this._description = _description;
	}
	public String getDescriptionLong() {
		return _descriptionLong;
	}
	public void setDescriptionLong( String _descriptionLong) {
		this._descriptionLong = _descriptionLong;
	}	
	public String getPrice() {
		return _price;
	}
	public void setPrice( String _price) {
		this._price = _price;
	}
	public String getQuestions() {
		return _questions;
	}
	public void setQuestions( String _questions) {
		this._questions = _questions;
	}
	public String getThumbnail() {
		return _thumbnail;
	}
	public void setThumbnail( String _thumbnail) {
		this._thumbnail = _thumbnail;
	}
	public String getVersionID() {
		return _versionID;
	}
	public void setVersionID( String _versionID) {
		this._versionID = _versionID;
	}
	public  String getThumbnailLarge() {
		return _thumbnailLarge;
	}
	public  void setThumbnailLarge(String _thumbnailLarge) {
		this._thumbnailLarge = _thumbnailLarge;
	}
	public String getThumbnailHash() {
	    return _thumbnailHash;
	}
	
	public String getThumbnailLargeHash() {
	    return _thumbnailLargeHash;
	}
	
	public void setThumbnailHash( String _thumbnailHash) {
	    this._thumbnailHash = _thumbnailHash;
	}
	
	public void setThumbnailLargeHash(String thumbnailLargeHash) {
	    this._thumbnailLargeHash = thumbnailLargeHash;
	}
	
	public float getFilescount() {
	    return _filescount;
	}
	public void setFilescount( float _filescount) {
	    this._filescount = _filescount;
	}
		
	public String getContentDetails() {
		return _contentDetails;
	}
	
	/**
	 * A null argument keeps the current value rather than clearing it. Otherwise every " " + "."
	 * sequence and every non-breaking space is removed, so "Ten games ." becomes "Ten games".
	 */
	public void setContentDetails( String _contentDetails) {
	    
	    if (_contentDetails != null) {
	        this._contentDetails = _contentDetails.replace(" .", "");
	        this._contentDetails = this._contentDetails.replaceAll("\u00A0","");
	    }
	    
	}
	
	/**
	 * Goes through the setters, so the copy shares the immutable String and Boolean objects, and
	 * contentDetails is stripped once more by setContentDetails.
	 */
	public Pack copy()
	{
	    Pack pack = new Pack();
	    
	    pack.setName(this.getName());
	    pack.setPackID(this.getPackID());
	    pack.setTags(this.getTags());
	    pack.setPartnerID(this.getPartnerID());
	    pack.setDescription( this.getDescription());
	    pack.setDescriptionLong(this.getDescriptionLong());
	    pack.setPrice(this.getPrice());
	    pack.setQuestions( this.getQuestions());
	    pack.setThumbnail(this.getThumbnail());
	    pack.setThumbnailLarge(this.getThumbnailLarge());
	    pack.setVersionID(this.getVersionID());
	    pack.setActivated( this.isActivated());
	    pack.setPurchased( this.isPurchased());
	    pack.setFilescount( this.getFilescount());
	    pack.setDownload( this.isDownload());
	    pack.setThumbnailHash( this.getThumbnailHash());
	    pack.setThumbnailLargeHash( this.getThumbnailLargeHash());
	    pack.setContentDetails( this.getContentDetails());
	    
	    return pack;
	}
	/**
	 * True when the small thumbnail hash is set. Only when it is null are isHD and isTablet
	 * consulted, and then the large hash must be set too.
	 */
	public boolean isThumbPresentRemotely(){
	    
	    return (_thumbnailHash != null || (SmartToyApplication.getInstance().isHD() && SmartToy.isTablet() && _thumbnailLargeHash !=null));
	}
}
