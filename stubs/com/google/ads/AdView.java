/*
 * Stand-in for Google's ad view, which no package registry serves. The screens never create one;
 * AppUtils only destroys one that is there.
 */
package com.google.ads;

public class AdView {
	public void destroy() {
	}
}
