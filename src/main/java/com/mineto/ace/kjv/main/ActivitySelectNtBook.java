/*
 * Shows the New Testament book names in a list and, when one is tapped, returns that book's
 * overall number as a string to the calling activity and closes. Numbering continues after the Old
 * Testament: the number is the tapped position plus the length of the ot_booklist array plus one.
 * The result goes back as RESULT_OK with the number under the bundle key "key".
 */
package com.mineto.ace.kjv.main;

import app.bible.ZoomableActivity;
import app.bible.BibleContentAdapter;

import com.mineto.ace.kjv.R;

import android.os.Bundle;
import android.widget.ListView;

import java.util.Arrays;

/**
 * NT书籍选择Activity
 * 使用2131558458布局，点击选择NT书籍后返回选择结果
 */
public class ActivitySelectNtBook extends ZoomableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_bible_selection0);
        
        // 使用ListView显示NT书籍列表
        BibleContentAdapter adapter = new BibleContentAdapter(this);
        // The book names go to the adapter through setVerses, so each row shows one entry of
        // nt_booklist in list order.
        adapter.setVerses(Arrays.asList(getResources().getStringArray(R.array.nt_booklist)));
        adapter.setItemLayoutId(android.R.layout.simple_list_item_1);
        
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        // Keeps the list scrolled to its first book when the screen opens.
        listView.setSelection(0);
        
        // 设置点击监听器
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // 计算书籍编号（NT编号接在OT书籍之后）
                int bookIndex = position + getResources().getStringArray(R.array.ot_booklist).length + 1;
                String bookName = "" + bookIndex;
                
                // 设置返回结果
                android.content.Intent returnIntent = new android.content.Intent();
                android.os.Bundle bundle = new android.os.Bundle();
                // Callers read the chosen number from the "key" string extra of the returned
                // Intent.
                bundle.putString("key", bookName);
                returnIntent.putExtras(bundle);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }
}
