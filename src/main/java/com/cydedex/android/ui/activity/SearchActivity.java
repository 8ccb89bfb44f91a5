/*
 * Runs the search screen: a text box on top, and two fragments declared in the layout that are
 * swapped by hiding one and showing the other. A keyword from the keyboard's search action, the
 * search button or a direct call to performSearch is written to history. The history fragment is
 * then hidden, and the result fragment is shown and asked to search. mShowResult records which
 * fragment is visible, so back from results returns to the reloaded history instead of closing the
 * activity.
 */
package com.cydedex.android.ui.activity;

import android.content.Context;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cydedex.android.R;
import com.cydedex.android.ui.fragment.SearchHotFragment;
import com.cydedex.android.ui.fragment.SearchResultFragment;

/**
 * 搜索页: 搜索框下面是搜索历史 (SearchHotFragment), 搜索后换成应用/文章结果
 * (SearchResultFragment); 在结果页按返回回到历史.
 */
public class SearchActivity extends BaseActivity {

    private EditText mSearchEdit;
    private SearchHotFragment mHotFragment;
    private SearchResultFragment mResultFragment;
    /**
     * True while the result fragment is visible; performSearch sets it and onBackPressed clears
     * it.
     */
    private boolean mShowResult;

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setupViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        FragmentManager fm = getSupportFragmentManager();
        // Both fragments are looked up by id in the inflated layout, so setupViews must run after
        // setContentView.
        mHotFragment = (SearchHotFragment) fm.findFragmentById(R.id.search_hot_fragment);
        mResultFragment = (SearchResultFragment) fm.findFragmentById(R.id.search_result_fragment);
        // 结果页的空视图在 ViewStub 展开后才能被 changeEmptyViewState 显示 (无结果 1010)
        mResultFragment.getEmptyView().setVisibility(View.GONE);

        mSearchEdit = findViewById(R.id.search_edit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false leaves other editor actions
                // to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFromBox();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFromBox();
            }
        });
        findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void searchFromBox() {
        // Surrounding spaces are trimmed before the empty check, so the keyword that is searched
        // and stored in history has none.
        String keyword = mSearchEdit.getText().toString().trim();
        if (StringUtil.isNotEmpty(keyword)) {
            performSearch(keyword);
        }
    }

    public void performSearch(String keyword) {
        // Writes the keyword into the box so that a search started by a direct call shows its
        // word, with the cursor placed after the last character.
        mSearchEdit.setText(keyword);
        mSearchEdit.setSelection(keyword.length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard so it does not cover the results.
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);

        mHotFragment.insertHistory(keyword);
        mHotFragment.hide();
        mResultFragment.show();
        mResultFragment.performSearch(keyword);
        mShowResult = true;
    }

    @Override
    public void onBackPressed() {
        // Back from results reloads the history, which now includes the keyword that performSearch
        // inserted.
        if (mShowResult) {
            mShowResult = false;
            mResultFragment.hide();
            mHotFragment.show();
            mHotFragment.loadHistoryData();
            return;
        }
        super.onBackPressed();
    }
}
