/*
 * Supplies text incentives by cycling through the lines of the jokes.txt asset. initialize() must
 * run once before newCrowdsourcingInfo(). It stores the callback and loads the lines, adding a
 * fallback message if the asset can't be read. Each newCrowdsourcingInfo() call passes the current
 * line to the callback as a FunIncentiveItem and then advances the index.
 */
package com.dalrebex.incentive.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FunIncentiveManager implements IncentiveManager {

	private Context context;
	
	private IncentiveCallback mIncentiveCallback = null;
	private List<String> mJokeList = new ArrayList<String>();
	private String FILE_PATH = "jokes.txt";
	private int mNextJokeId = 0;

	
    public FunIncentiveManager(Context context) {
        this.context = context;
    }
    
	@Override
	public void initialize(IncentiveCallback incentiveCallback) throws IncentiveException {

		// A second call throws before anything is reloaded, so the list never holds the lines
		// twice.
		if (mIncentiveCallback != null)
			throw new IncentiveException("Callback already specified; are you calling "
					+ "initialize() a second time?");

		mIncentiveCallback = incentiveCallback;
		try {
			this.setUpArray(FILE_PATH);
		} catch (IOException e) {
			mJokeList.add("Error while loading jokes, keep contributing");
		}
	}
	
	@Override
	public void newCrowdsourcingInfo() {

		mIncentiveCallback.handleNewIncentive(new FunIncentiveItem(mJokeList.get(mNextJokeId)));
		
		if (mNextJokeId == (mJokeList.size() -1)){
			mNextJokeId = 0;
		}
		else{
			mNextJokeId ++;
		}
	}
	
	private void setUpArray(String filename) throws IOException {
		try {
			InputStream is = context.getAssets().open(
					filename);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			String jokeLine = "";
			while ((jokeLine = reader.readLine()) != null) {
				mJokeList.add(jokeLine);
			}
			is.close();
		} catch (Exception e) {
			// Any failure, including a missing asset, is rethrown as an IOException. Lines read
			// before the failure stay in the list.
			throw new IOException("cannot process file " + filename + " : "
					+ e.getMessage());
		}
	}
}
