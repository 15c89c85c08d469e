/*
 * Subclass of SearchActivity that adds nothing, so it reuses the search screen under another
 * class.
 */
package net.pelrinia.walkmanlyricsextension;

public class SearchDummyActivity extends SearchActivity
	{
	}
