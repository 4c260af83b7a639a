// Stand-in for cocos2d-android: named sprite frames, read from sprite sheet plists in the assets.
package org.cocos2d.nodes;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2d.opengl.CCTexture2D;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CCSpriteFrameCache {
	private static final CCSpriteFrameCache shared_ = new CCSpriteFrameCache();
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE]-?\\d+)?");

	private final Map<String, CCSpriteFrame> frames_ = new ConcurrentHashMap<String, CCSpriteFrame>();

	public static CCSpriteFrameCache sharedSpriteFrameCache() {
		return shared_;
	}

	/**
	 * Reads an Apple plist sprite sheet (a "frames" dict, and "metadata" naming the image) from the
	 * assets, registers its frames and returns their names. The image itself loads when first drawn.
	 */
	public Set<String> addSpriteFrames(String plist) {
		Map<?, ?> root;
		InputStream in = null;
		try {
			in = CCTexture2D.openAsset(plist);
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			while (p.next() != XmlPullParser.START_TAG || !"dict".equals(p.getName()))
				if (p.getEventType() == XmlPullParser.END_DOCUMENT)
					throw new IOException("no dict in " + plist);
			root = (Map<?, ?>) readValue(p);
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + plist, e);
		} catch (XmlPullParserException e) {
			throw new RuntimeException("cannot parse " + plist, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}

		Map<?, ?> meta = (Map<?, ?>) root.get("metadata");
		String image = null;
		if (meta != null)
			image = (String) (meta.get("realTextureFileName") != null ? meta.get("realTextureFileName") : meta.get("textureFileName"));
		if (image == null)
			image = plist.replaceAll("\\.plist$", "") + ".png";
		else if (plist.contains("/"))
			image = plist.substring(0, plist.lastIndexOf('/') + 1) + image;
		CCTexture2D texture = CCTexture2D.fromAsset(image);

		Set<String> added = new LinkedHashSet<String>();
		Map<?, ?> frames = (Map<?, ?>) root.get("frames");
		if (frames == null)
			return added;
		for (Map.Entry<?, ?> e : frames.entrySet()) {
			Map<?, ?> d = (Map<?, ?>) e.getValue();
			float[] r, off, src;
			boolean rotated;
			if (d.containsKey("frame")) {
				r = numbers(d.get("frame"), 4);
				off = numbers(d.get("offset"), 2);
				src = numbers(d.get("sourceSize"), 2);
				rotated = Boolean.TRUE.equals(d.get("rotated"));
			} else if (d.containsKey("textureRect")) {
				r = numbers(d.get("textureRect"), 4);
				off = numbers(d.get("spriteOffset"), 2);
				src = numbers(d.get("spriteSourceSize"), 2);
				rotated = Boolean.TRUE.equals(d.get("textureRotated"));
			} else {
				r = new float[] { number(d.get("x")), number(d.get("y")), number(d.get("width")), number(d.get("height")) };
				off = new float[] { number(d.get("offsetX")), number(d.get("offsetY")) };
				src = new float[] { Math.abs(number(d.get("originalWidth"))), Math.abs(number(d.get("originalHeight"))) };
				rotated = false;
			}
			if (src[0] <= 0 || src[1] <= 0) {
				src[0] = r[2];
				src[1] = r[3];
			}
			String name = (String) e.getKey();
			frames_.put(name, new CCSpriteFrame(texture, (int) r[0], (int) r[1], (int) r[2], (int) r[3], rotated,
					off[0], off[1], src[0], src[1]));
			added.add(name);
		}
		return added;
	}

	/** Null when no frame has this name. */
	public CCSpriteFrame spriteFrameByName(String name) {
		return name == null ? null : frames_.get(name);
	}

	public void removeSpriteFrame(String name) {
		if (name != null)
			frames_.remove(name);
	}

	// ---- plist reading: dict -> Map, array -> List, true/false -> Boolean, everything else -> String ----

	private static Object readValue(XmlPullParser p) throws IOException, XmlPullParserException {
		String tag = p.getName();
		if ("dict".equals(tag)) {
			Map<String, Object> map = new HashMap<String, Object>();
			while (p.nextTag() == XmlPullParser.START_TAG) {
				String key = p.nextText();
				p.nextTag();
				map.put(key, readValue(p));
			}
			return map;
		}
		if ("array".equals(tag)) {
			List<Object> list = new ArrayList<Object>();
			while (p.nextTag() == XmlPullParser.START_TAG)
				list.add(readValue(p));
			return list;
		}
		if ("true".equals(tag) || "false".equals(tag)) {
			p.nextTag();
			return Boolean.valueOf("true".equals(tag));
		}
		return p.nextText();
	}

	private static float[] numbers(Object s, int n) {
		float[] out = new float[n];
		if (s == null)
			return out;
		Matcher m = NUMBER.matcher(s.toString());
		for (int i = 0; i < n && m.find(); i++)
			out[i] = Float.parseFloat(m.group());
		return out;
	}

	private static float number(Object s) {
		return numbers(s, 1)[0];
	}
}
