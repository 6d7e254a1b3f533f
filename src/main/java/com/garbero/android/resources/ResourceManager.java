package com.garbero.android.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garbero.android.logic.Constants;
import com.garbero.android.util.Files;
import com.garbero.android.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class is responsible for managing access to behavior related to resources stored in the
 * {@code /res} directory. It's unique feature is that it maintains the ability to load
 * resources from an external JAR file when the same mechanisms are not being supported by
 * the environment.
 */
public final class ResourceManager {

	/** Logging tag. */
	private static final String TAG = ResourceManager.class.getSimpleName();
	/** Random used as ID generator. */
	private Random random;
	/** Context used in method calls. */
	private Context context;
	/** Resources object. */
	private Resources resources;
	/**
	 * Getter for the resources associated with this {@link ResourceManager}.
	 * @return Resources associated with this {@link ResourceManager}
	 */
	public Resources getResources() {
		// These are the context's resources, returned even when values come from the JAR.
		return resources;
	}
	/** Values mapped from JAR file. */
	private Map<String, Map<String, String>> values;
	/** Identifiers. */
	private Map<String, Integer> identifiers;
	/** Used to return layout views. */
	private LayoutFactory layoutFactory;
	/** Used to return drawables. */
	private DrawableFactory drawableFactory;

	/**
	 * Default constructor.
	 * @param c context used in calls; must not be null
	 * @throws IllegalArgumentException if passed context is null
	 */
	public ResourceManager(Context c) {
		if (c == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		context = c;
		resources = c.getResources();
		random = new Random();
		values = new HashMap<String, Map<String, String>>();
		identifiers = new HashMap<String, Integer>();
		// The maps and the random generator are set before the factories receive this instance, so
		// calls they make on it find them initialized.
		layoutFactory = new LayoutFactory(c, this);
		drawableFactory = new DrawableFactory(c, this);
	}

	/**
	 * Loads values from a single XML file.
	 * @throws IllegalArgumentException if passed file name is null or empty
	 * @throws IllegalArgumentException if passed file name does not exist in
	 * the resource folder <code>/values</code> of the JAR file
	 */
	public void loadValues(String file) {
		// When platform resources are used, nothing is loaded here, and getValue reads from
		// Resources instead.
		if (Constants.Config.ANDROID_RESOURCES) {
			return;
		}
		if (file == null || file.length() == 0) {
			throw new IllegalArgumentException(
					"Values file name must not be null or empty.");
		}
		InputStream is = getInternalResourceStream(file + ".xml", "values");
		if (is == null) {
			throw new IllegalArgumentException("Values file cannot be found.");
		}
		InputStreamReader isr = new InputStreamReader(is);
		try {
			XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			xppf.setNamespaceAware(false);
			XmlPullParser xpp = xppf.newPullParser();
			xpp.setInput(isr);

			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp
					.next()) {
				if (eventType != XmlPullParser.START_TAG) {
					continue;
				}
				// skip root element:
				if (xpp.getName().equals("resources")) {
					continue;
				}
				String type = xpp.getName();
				String name = xpp.getAttributeValue(null, "name");
				// nextText consumes the element's text and moves to its END_TAG, so the loop's
				// next() continues with the following element.
				String value = xpp.nextText();
				// strings must be unescaped:
				if (type.equals("string")) {
					value = Strings.unescapeString(value);
				}
				Map<String, String> tmp = values.get(type);
				if (tmp == null) {
					tmp = new HashMap<String, String>();
					values.put(type, tmp);
				}
				// A later entry with the same type and name overwrites the earlier one, including
				// entries from earlier loadValues calls. A missing name attribute is stored under
				// a null key.
				tmp.put(name, value);
			}
		} catch (XmlPullParserException xppe) {
			Log.e(TAG, "Values file is malformed; the values after the error are not loaded", xppe);
		} catch (IOException ioe) {
			Log.e(TAG, "Could not read values file", ioe);
		} finally {
			try {
				// Closing the reader also closes the JAR stream.
				isr.close();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Generates random IDs based on Java's {@link Random random number generator}.
	 * <p>May seem a bit pointless, but requirement imposed in {@link LayoutFactory}
	 * that each ID must have identical value across all instances of given
	 * {@link ResourceManager} requires that some IDs are fixed, so they have to come from
	 * somewhere.</p>
	 * @param name used to identify particular identifiers; must not be {@code null} nor empty
	 * @return a positive random integer, the same for repeated calls with the same name
	 * @throws IllegalArgumentException if passed name is {@code null} or empty
	 */
	int generateId(String name) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("Name cannot be null or empty");
		}
		Integer ret = identifiers.get(name);
		if (ret == null) {
			do {
				// Math.abs keeps Integer.MIN_VALUE negative, and nextInt can return 0, so the loop
				// retries until the value is strictly positive. The value is then cached, so
				// repeated calls with the same name return the same ID for this instance.
				ret = Math.abs(random.nextInt());
			} while (ret <= 0);
			identifiers.put(name, ret);
		}
		return ret;
	}

	/**
	 * Returns reference to an <code>/res</code> resources that lays in the JAR package.
	 * @param name name of a resources
	 * @param type type of resources to be obtained
	 * @throws IllegalArgumentException if either passed name or type is {@code null} or empty
	 * @return a valid open {@link InputStream} reference pointing to the resource
	 * or {@code null} if there is no resource with given type and name in the JAR file
	 */
	private InputStream getInternalResourceStream(String name, String type) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException(
					"Resource name must not be null or empty.");
		}
		if (type == null || type.length() == 0) {
			throw new IllegalArgumentException(
					"Resource types must not be null or empty.");
		}
		// For example, type "values" and name "strings.xml" give
		// "/garbero-res/values/strings.xml". The leading slash resolves it from the classpath
		// root.
		String res = "/garbero-res/" + type + "/" + name;
		return this.getClass().getResourceAsStream(res);
	}

	/**
	 * Returns a new {@link String} object containing a text resource from the JAR file.
	 * @param name resource name; must not be {@code null} nor empty
	 * @param type resource type; must not be {@code null} nor empty
	 * @return a new String or {@code null} if there is no resource matching given arguments
	 */
	private String getInternalTextResource(String name, String type) {
		InputStream is = getInternalResourceStream(name, type);
		return (is == null) ? null : Files.readAll(is);
	}

	/**
	 * Returns data from an internal JAR's file.
	 * @param name name of a resources
	 * @param type type of resources to be obtained
	 * @return an array of bytes containing data from an internal resource
	 */
	private byte[] getInternalBinaryResource(String name, String type) {
		try {
			InputStream is = getInternalResourceStream(name, type);
			if (is == null) {
				return null;
			}
			try {
				return Files.readAllBytes(is);
			} finally {
				// The stream is closed even when reading fails. Any IOException from reading or
				// closing is logged and turns into null.
				is.close();
			}
		} catch (IOException ioe) {
			Log.w(TAG, "Could not read resource @" + type + "/" + name + " from JAR");
			return null;
		}
	}

	/**
	 * Inflates a view from layout XML, replacing resource references with loaded values.
	 * @param xml contents of an XML layout
	 * @return the inflated view or {@code null} if the XML could not be parsed
	 * @throws IllegalArgumentException if passed XML is {@code null} or empty
	 */
	private View inflateLayout(String xml) {
		if (xml == null || xml.length() == 0) {
			throw new IllegalArgumentException("Layout XML must not be null or empty.");
		}
		// Matches references such as "@string/title" or "@android:color/white". Group 2 is the
		// type and group 3 is the name. The optional package prefix is ignored in the lookup, so a
		// prefixed reference is also replaced when loaded values hold that type and name.
		Pattern resIdPattern = Pattern.compile("@(\\w+\\:)?(\\w+)/(\\w+)");
		Matcher matcher = resIdPattern.matcher(xml);
		Map<String, String> matches = new HashMap<String, String>();
		while (matcher.find()) {
			String type = matcher.group(2), name = matcher.group(3);
			Map<String, String> tmp = values.get(type);
			if (tmp != null) {
				String v = tmp.get(name);
				if (v != null) {
					// Only references found in the loaded values are recorded. All others stay in
					// the XML unchanged for the inflater to handle.
					matches.put(matcher.group(), v);
				}
			}
		}
		// replace resource reference by its value:
		for (Map.Entry<String, String> match : matches.entrySet()) {
			// String.replace swaps every occurrence of the full reference text. Each distinct
			// reference is a single map key, so it is replaced in one pass.
			xml = xml.replace(match.getKey(), match.getValue());
		}
		View result = null;
		try {
			XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
			xppf.setNamespaceAware(true);
			XmlPullParser xpp = xppf.newPullParser();
			xpp.setInput(new StringReader(xml));
			LayoutInflater li = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			li.setFactory(new LayoutInflater.Factory() {

				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					try {
						// Only bare tag names are resolved, as android.widget classes. Any failure
						// returns null, and LayoutInflater then creates the view itself.
						Class<?> viewClass = Class.forName("android.widget." + name);
						Constructor<?> viewCtor = viewClass.getConstructor(
								Context.class, AttributeSet.class);
						context.setTheme(android.R.style.Theme);
						return (View) viewCtor.newInstance(context, attrs);
					} catch (SecurityException e) {
					} catch (IllegalArgumentException e) {
					} catch (ClassNotFoundException e) {
					} catch (NoSuchMethodException e) {
					} catch (InstantiationException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
					return null;
				}
			});
			// With a null root, the layout parameters of the XML root are not applied to a parent.
			// The returned view is that root itself.
			result = li.inflate(xpp, null);
		} catch (XmlPullParserException e) {
		}
		return result;
	}

	/**
	 * Function loads a layout view, either from the application resources or, if those
	 * are not available, from the {@link LayoutFactory}.
	 * @param layout name of a layout resources
	 * @return the layout view or {@code null} if it could not be loaded
	 * @throws IllegalArgumentException if passed layout name is {@code null} or empty
	 */
	public View getLayoutView(String layout) {
		if (layout == null || layout.length() == 0) {
			throw new IllegalArgumentException("Layout name must not be null or empty");
		}
		if (Constants.Config.ANDROID_RESOURCES) {
			int layoutId = resources.getIdentifier(layout, "layout",
					context.getPackageName());
			// getIdentifier returns 0 for an unknown name, which falls through to the final null.
			if (layoutId > 0) {
				LayoutInflater li = (LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				return li.inflate(layoutId, null);
			}
		} else {
			Class<?> lfClass = layoutFactory.getClass();
			try {
				// The factory method name is built from the layout name and must take no
				// arguments. Errors are logged, and null is returned.
				Method m = lfClass.getMethod("create" + Strings.capitalize(layout)
						+ "LayoutView");
				return (View) m.invoke(layoutFactory);
			} catch (SecurityException e) {
				Log.e(TAG, "Could not load layout '" + layout + "'", e);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Could not load layout '" + layout + "'", e);
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "Could not load layout '" + layout + "'", e);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "Could not load layout '" + layout + "'", e);
			} catch (InvocationTargetException e) {
				// Exceptions thrown inside the factory method arrive wrapped here.
				Log.e(TAG, "Could not load layout '" + layout + "'", e);
			}
		}
		return null;
	}

	/**
	 * Retuns a bitmap object with given name.
	 * @param bitmap name of a bitmap
	 * @return a new {@link Bitmap} loaded from either JAR file or <code>/res</code> folder
	 * or {@code null} if there is no suitable resource
	 */
	public Bitmap getBitmap(String bitmap) {
		if (bitmap == null || bitmap.length() == 0) {
			throw new IllegalArgumentException("Bitmap name must not be null or empty");
		}
		if (Constants.Config.ANDROID_RESOURCES) {
			int resId = resources.getIdentifier(bitmap, "drawable", context.getPackageName());
			if (resId > 0) {
				return BitmapFactory.decodeResource(resources, resId);
			}
		} else {
			// Only PNG files in the JAR's drawable folder are looked up.
			byte[] bytes = getInternalBinaryResource(bitmap + ".png", "drawable");
			if (bytes != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = true;
				// The JAR bitmaps are decoded as 160 dpi images scaled to the screen density. For
				// example, a 48 px image on a 240 dpi screen comes out as 72 px.
				opts.inDensity = 160;
				opts.inTargetDensity = resources.getDisplayMetrics().densityDpi;
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			}
		}
		return null;
	}

	/**
	 * Retuns a drawable object with given name.
	 * @param drawable name of a drawable
	 * @return a new {@link Drawable} loaded from either JAR file or <code>/res</code>
	 * folder or {@code null} if there is no suitable resource
	 */
	public Drawable getDrawable(String drawable) {
		if (drawable == null || drawable.length() == 0) {
			throw new IllegalArgumentException("Drawable name must not be null or empty");
		}
		if (Constants.Config.ANDROID_RESOURCES) {
			int drawableId = resources.getIdentifier(drawable, "drawable",
					context.getPackageName());
			if (drawableId > 0) {
				return resources.getDrawable(drawableId);
			}
		} else {
			// A JAR bitmap takes precedence. The factory method is only tried when no PNG with
			// that name exists.
			Bitmap bitmap = getBitmap(drawable);
			if (bitmap != null) {
				return new BitmapDrawable(bitmap);
			}
			Class<?> dfClass = drawableFactory.getClass();
			try {
				// The method name is "get" followed by the drawable name converted from
				// underscores by Strings.underscoresToCamelCase.
				Method m = dfClass.getMethod("get" + Strings.underscoresToCamelCase(drawable));
				return (Drawable) m.invoke(drawableFactory);
			} catch (SecurityException e) {
				Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
			} catch (NoSuchMethodException e) {
				Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
			} catch (InvocationTargetException e) {
				Log.w(TAG, "Could not create drawable '" + drawable + "'", e);
			}
		}
		return null;
	}

	/**
	 * Function loads an animation based on the passed argument.
	 * @param animation name of an animation resource to be loaded
	 * @return a valid animation instance or {@code null} if there is no animation with
	 * such name in <code>/res/anim</code> directory
	 * @throws IllegalArgumentException if passed resource name is {@code null} or empty
	 */
	public Animation getAnimation(String animation) {
		if (animation == null || animation.length() == 0) {
			throw new IllegalArgumentException("Animation name must not be null or empty");
		}
		if (Constants.Config.ANDROID_RESOURCES) {
			int animId = resources.getIdentifier(animation, "anim", context.getPackageName());
			// Animations are only available from platform resources. With JAR resources this
			// method always returns null.
			if (animId > 0) {
				return AnimationUtils.loadAnimation(context, animId);
			}
		}
		return null;
	}

	/**
	 * Function checks whether a simple value of given type is supported by application and,
	 * if so, returns a new string representation for this type.
	 * @param type type name; must not be {@code null} nor empty
	 * @param name name of a value to be obtained; must not be {@code null} nor empty
	 * @return a string representation of the value or {@code null} if specified
	 * type and name cannot be matched to any particular value
	 * @throws IllegalArgumentException if passed type or name is {@code null} or empty
	 */
	public String getValue(String type, String name) {
		if (type == null || type.length() == 0) {
			throw new IllegalArgumentException("Resource type must not be null or empty");
		}
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("Resource name must not be null or empty");
		}
		if (Constants.Config.ANDROID_RESOURCES) {
			int valId = resources.getIdentifier(name, type, context.getPackageName());
			if (valId > 0) {
				TypedValue res = new TypedValue();
				// With resolveRefs set to false, a value that references another resource is not
				// followed. The string reflects the reference rather than its target.
				resources.getValue(valId, res, false);
				return res.coerceToString().toString();
			}
		} else {
			Map<String, String> resValues = values.get(type);
			// In JAR mode, only values read by loadValues are visible. Before any load, every
			// lookup returns null.
			return (resValues != null) ? resValues.get(name) : null;
		}
		return null;
	}

	/**
	 * Function returns a string from the <code>/res</code> resources.
	 * @param string resource name
	 * @return a new {@link String} object containing string with given name
	 * @throws IllegalArgumentException if passed string name is {@code null} or empty
	 */
	public String getText(String string) {
		if (string == null || string.length() == 0) {
			throw new IllegalArgumentException("String name must not be null or empty");
		}
		String s = null;
		if (Constants.Config.ANDROID_RESOURCES) {
			int stringId = resources.getIdentifier(string, "string", context.getPackageName());
			s = (stringId > 0) ? resources.getString(stringId) : null;
		} else {
			// Strings in the map were already unescaped when loaded.
			s = getValue("string", string);
		}
		return s;
	}

	/**
	 * Function returns a string formatted using a {@link Formatter} with
	 * additional arguments.
	 * @param string string constant name
	 * @param formatArgs arguments passed to {@link Formatter#format(String, Object...)}
	 * @return a valid, formatted string or {@code null} if there is not string matching
	 * given {@code string}
	 */
	public String getString(String string, Object... formatArgs) {
		String s = null, text = getText(string);
		if (text != null) {
			Formatter fmt = new Formatter();
			// The loaded text is used as the format pattern. A literal percent sign must therefore
			// be written as "%%", or the Formatter throws.
			fmt.format(text, formatArgs);
			s = fmt.toString();
		}
		return s;
	}

	/**
	 * Function returns value of given resource identifier.
	 * @param name identifier name
	 * @return a proper identifier value or {@code 0} if there is no identifier
	 * with such name
	 * @throws IllegalArgumentException if passed identifier is {@code null} or empty
	 */
	public int getId(String name) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("Name must be not null or empty");
		}
		int id;
		if (Constants.Config.ANDROID_RESOURCES) {
			id = resources.getIdentifier(name, "id", context.getPackageName());
		} else {
			Integer storedId = identifiers.get(name);
			// In JAR mode an ID exists only once generateId has been called for this name.
			// Otherwise 0 is returned, the same as the platform's "not found".
			id = (storedId != null) ? storedId : 0;
		}
		return id;
	}

	/**
	 * Function returns stream containing data from a raw resource file, taken either
	 * from the application resources or from the JAR file.
	 * @param name path name to resource
	 * @return a data stream containing input to resource with given path or {@code null}
	 * if there is no such resource
	 * @throws IllegalArgumentException if specified name is {@code null} or empty
	 */
	public InputStream getRaw(String name) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("Name must not be null or empty");
		}
		InputStream stream;
		if (Constants.Config.ANDROID_RESOURCES) {
			// Platform raw resources are looked up by the name from Files.getBaseName, while the
			// JAR path uses the name exactly as given.
			String resName = Files.getBaseName(name);
			int rawFileId = resources.getIdentifier(resName, "raw", context.getPackageName());
			stream = rawFileId > 0 ? resources.openRawResource(rawFileId) : null;
		} else {
			stream = getInternalResourceStream(name, "raw");
		}
		// The caller owns the returned stream and must close it.
		return stream;
	}
}
