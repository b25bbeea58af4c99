/*
 * Adds sort choices to the parent travel list screen. When the source item's content has a
 * matching .plist file in the content folder, onCreateOptionsMenu parses it into sort titles and
 * sort items kept in two parallel vectors and shows the sort action. Picking the action shows a
 * dialog of those titles; the chosen index selects the sort item, which either switches the list
 * adapter to distance sorting or replaces the list with items looked up from a comma separated
 * list of codes. Distance sorting is also the default set up in initAdapter.
 */
package com.pelsabex.govistare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TravelMenuActivity extends com.wellatix.android.guide.TravelMenuActivity implements DialogInterface.OnClickListener {
	/**
	 * Holds the last value passed to onClick, which is a list index or the OK button constant.
	 */
	int currentSortIndex = 0;
	/**
	 * sortsKeys and sortsItems stay in step: the title at index i in the dialog describes the sort
	 * item at the same index.
	 */
	private Vector<String> sortsKeys = new Vector<String>();
	private Vector<SortItem> sortsItems = new Vector<SortItem>();



	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.travel_menu_actionbar, menu);

		MenuItem searchItem = menu.findItem(R.id.action_bar_search);
		searchItem.setVisible(false);

		MenuItem mapmenuItem = menu.findItem(R.id.action_bar_map);
		// mMapItem comes from the parent activity and decides whether the map action is shown.
		mapmenuItem.setVisible(mMapItem);


		// Sort stuff
		String aSourceFile = mDisplayContext.getmSourceTravelItem().getContent();
		if (TravelContentRepository.doesFileExist(this, aSourceFile+".plist")) {
			Log.d("VP", "sort found one "+aSourceFile);
			// Both vectors are cleared before parsing so rebuilding the menu does not add the same
			// sort choices twice.
			sortsKeys.clear();
			sortsItems.clear();
			parseSortPlist(aSourceFile);
			// The sort action stays hidden unless the plist produced at least one titled entry.
			if (sortsKeys.size()>0) {
				MenuItem sortMenuItem = menu.findItem(R.id.action_bar_sort);
				sortMenuItem.setVisible(true);
			}
		}

		return true;
	}





	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_bar_sort) {
			showSortPopup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void parseSortPlist(String pFilename) {
		try {

			String currentContentCode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
			String aBundleFileName = currentContentCode+"/"+pFilename;
			// The file is read from the content code folder in the app's files, the same place
			// doesFileExist checked above.
			InputStream in = new FileInputStream(new File(getFilesDir(), aBundleFileName + ".plist"));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in,null);
			doc.getDocumentElement().normalize();

			// the value node follows its label node two children later
			NodeList nl = doc.getElementsByTagName("array");
			for (int i = 0; i < nl.getLength() ;i++) {
				Log.d("VP", "sort PLIST: "+nl.item(i).getNodeName() );
				NodeList nl2 = nl.item(i).getChildNodes();
				for (int j = 0; j < nl2.getLength() ;j++) {
					Log.d("VP", "sort PLIST:    "+nl2.item(j).getNodeName() +" -> "+nl2.item(j).getNodeValue());
					if (nl2.item(j).getNodeName().equals("dict")) {
						NodeList nl3 = nl2.item(j).getChildNodes();
						String aType = null;
						String aTitle = null;
						String aItems = null;
						for (int k = 0; k < nl3.getLength() ;k++) {
							// Whitespace text nodes between elements have no children, so this
							// check skips them and only element nodes with text are compared.
							if (nl3.item(k).getFirstChild() != null) {
								if (nl3.item(k).getFirstChild().getNodeValue().equals("key")) {
									// A label whose text is key sets the type, title sets the
									// title and items sets the code list; the value is the text of
									// the next element, which sits two nodes later after a
									// whitespace node.
									aType = nl3.item(k+2).getFirstChild().getNodeValue();
									Log.d("VP", "sort PLIST:          TYPE " + aType);
								}
								if (nl3.item(k).getFirstChild().getNodeValue().equals("title")) {
									aTitle = nl3.item(k+2).getFirstChild().getNodeValue();
									Log.d("VP", "sort PLIST:          TITLE " + aTitle);
								}
								if (nl3.item(k).getFirstChild().getNodeValue().equals("items")) {
									aItems = nl3.item(k+2).getFirstChild().getNodeValue();
									Log.d("VP", "sort PLIST:          ITEMS " + aItems);
								}
							}
						}

						// A sort order needs its title; type or items may be null.
						if (aTitle != null) {
							sortsKeys.add(aTitle);
							sortsItems.add(new SortItem(aType, aItems));
						}

					}
				}
				if (nl.item(i).getNodeName().equals("dict")) {
					Log.d("VP", "sort PLIST: found dict");
				}

			}

			in.close();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Holds one sort choice: a type such as distance, and a comma separated list of item codes.
	 */
	private class SortItem {
		String type;
		String codeList;

		public SortItem(String pType, String pCodeList) {
			type = pType;
			codeList = pCodeList;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getCodeList() {
			return codeList;
		}

		public void setCodeList(String codeList) {
			this.codeList = codeList;
		}
	}

	private void showSortPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(this.getString(R.string.menu_list_sort));
		// The titles are passed in vector order, so the index handed to onClick matches a position
		// in sortsItems.
		builder.setItems(sortsKeys.toArray(new String[0]), this);
		// The OK button also calls onClick, with which set to BUTTON_POSITIVE. That is why it is
		// skipped there.
		builder.setPositiveButton("OK", this);
		AlertDialog alert = builder.create();
		alert.show();
	}



	@Override
	public void initAdapter() {
		super.initAdapter();
		if (mListAdapter != null) {
			mListAdapter.setCallback(this);
			// Lists start sorted by distance, with this activity registered as the adapter's
			// callback.
			mListAdapter.setSortByDistance(true);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		currentSortIndex = which;

		// BUTTON_POSITIVE is a negative constant, so it never collides with a list index and is
		// the only value skipped here.
		if (currentSortIndex != DialogInterface.BUTTON_POSITIVE) {
			SortItem aSortItem = sortsItems.get(which);
			Log.d("which", "sort currentSortIndex " + which + " " + aSortItem.getType() + " " + aSortItem.getCodeList());
			mListAdapter.setSortByDistance(false);
			// A distance type turns distance sorting back on and refreshes the location provider
			// before redrawing; any other type needs a code list.
			if ("distance".equals(aSortItem.getType())) {
				mListAdapter.setCallback(this);
				mListAdapter.setSortByDistance(true);
				mListAdapter.updateBestProvider();
				mListAdapter.notifyDataSetChanged();
				setListAdapter(mListAdapter);
			} else {
				if (aSortItem.getCodeList() != null) {
					List<TravelItem> aSortedItems = new ArrayList<TravelItem>();
					// Codes are looked up in list order and unknown ones are dropped, so "12,7,99"
					// with no item 99 shows item 12 then item 7.
					String[] aCodeStringArray = aSortItem.getCodeList().split(",");
					for (int i = 0; i < aCodeStringArray.length; i++) {
						TravelItem aItem = mDisplayContext.getItemFromCode(aCodeStringArray[i]);
						if (aItem != null ) {
							aSortedItems.add(aItem);
						}
					}
					// If no code matched, the adapter keeps its current items rather than showing
					// an empty list.
					if (aSortedItems.size() > 0) {
						mListAdapter.clear();
						mListAdapter.addAll(aSortedItems);
						mListAdapter.notifyDataSetChanged();
						setListAdapter(mListAdapter);
					}
				}
			}
		}
	}
}
