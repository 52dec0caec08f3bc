/*
 * Shows the Old Testament book names in a list and, when one is tapped, returns that book's
 * one-based number as a two-digit string to the calling activity and closes. The result goes back
 * as RESULT_OK with the number under the bundle key "key". The NT screen numbers its books after
 * the last OT entry, so the two screens never return the same number.
 */
package com.mineto.ace.kjv.main;

import app.bible.ZoomableActivity;
import app.bible.BibleContentAdapter;

import com.mineto.ace.kjv.R;

import android.os.Bundle;
import android.widget.ListView;

import java.util.Arrays;

/**
 * OT书籍选择Activity
 * 使用2131558458布局，点击选择OT书籍后返回选择结果
 */
public class ActivitySelectOtBook extends ZoomableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_bible_selection0);
        
        // 使用ListView显示OT书籍列表
        BibleContentAdapter adapter = new BibleContentAdapter(this);
        // The adapter receives the OT book names through setVerses, one row per entry of
        // ot_booklist, in array order.
        adapter.setVerses(Arrays.asList(getResources().getStringArray(R.array.ot_booklist)));
        adapter.setItemLayoutId(android.R.layout.simple_list_item_1);
        
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setSelection(0);
        
        // 设置点击监听器
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // 计算书籍编号（从1开始，不足两位前面补0）
                int bookIndex = position + 1;
                // Pads single digits to two characters. Position 0 gives "01" and position 8 gives
                // "09". Position 9 gives "10", and every later row keeps its digits unchanged.
                String bookName = bookIndex > 9 ? "" + bookIndex : ("0" + bookIndex);
                
                // 设置返回结果
                android.content.Intent returnIntent = new android.content.Intent();
                android.os.Bundle bundle = new android.os.Bundle();
                bundle.putString("key", bookName);
                returnIntent.putExtras(bundle);
                // Setting the result before finish() is what delivers the number to the caller;
                // without it the caller sees a cancelled result.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }
}
