/*
 * Replacement of the maker's wizardbuilder library (com.fenroza.wizardbuilder), which is not to be had:
 * one page of a wizard (image, text and an optional button).
 */
package com.fenroza.wizardbuilder;

public class WizardPage {
	int mImageId;
	int mDescriptionId;
	int mButtonTextId;

	public static class Builder {
		private WizardPage mPage = new WizardPage();

		public Builder setImageId(int id) {
			mPage.mImageId = id;
			return this;
		}

		public Builder setDescriptionId(int id) {
			mPage.mDescriptionId = id;
			return this;
		}

		public Builder setButtonTextId(int id) {
			mPage.mButtonTextId = id;
			return this;
		}

		public WizardPage build() {
			return mPage;
		}
	}
}
