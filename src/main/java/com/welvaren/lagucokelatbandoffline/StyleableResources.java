package com.welvaren.lagucokelatbandoffline;

/**
 * Attribute sets of the app's own views, as declared in res/values/attrs.xml.
 */
public final class StyleableResources {

	private StyleableResources() {
	}

	public static final class Styleable {

		private Styleable() {
		}

		/**
		 * 0 adjust (flags: width 1, height 2), 1 heightRatio, 2 parentId, 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
