/*
 * Lists the plaza rules that ruleInfoList returns for the chosen target and records the tapped
 * rule's defaults in the shared input data. createListData fills mFilteredList and, in the same
 * order, a list of name and outline maps that feeds a SimpleAdapter, so a tapped position indexes
 * mFilteredList directly. The tap then opens the confirm screen when the target is TYPE_ALL, or
 * member selection otherwise, passing both the same arguments.
 */
package jp.synotia.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 広場ルール選択フラグメント
 *
 */
public class SquarePlazaCreateSelectRuleFragment extends SquarePlazaCreateFragmentBase {

	/** ルールを一覧表示するリスト */
	private ListView mListView = null;
	/** ルールを絞り込んだリスト */
	private List<SquarePlazaRuleInfo> mFilteredList = null;
	
	
	/**
	 * フラグメント生成
	 * @param current パラメータ
	 */
	public static SquarePlazaCreateSelectRuleFragment createFragment(Bundle current){
		SquarePlazaCreateSelectRuleFragment fragment = new SquarePlazaCreateSelectRuleFragment();
		fragment.setParams(current);
		return fragment;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_create_plaza_select_rule, container, false);
        mListView = (ListView)v.findViewById(android.R.id.list);
        return v;
    }

	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ルール一覧を取得
        List<Map<String, String>> data = createListData();
        // The keys name and outline must match those written in createListData; they bind to the
        // two text views of each row in that order.
        SimpleAdapter adapter = new SimpleAdapter(
        		getActivity(),data,R.layout.jp_synotia_sdk_listitem_create_plaza_rule,
                new String[] { "name" , "outline" },
                new int[] { R.id.jp_synotia_sdk_createPlazaRuleNameView , R.id.jp_synotia_sdk_createPlazaRuleDetailView });
        // アダプタ設定
        mListView.setAdapter(adapter);
        // クリック時イベント
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				SquarePlazaRuleInfo info = mFilteredList.get(pos);
				// The rule's id, default time limit, default maximum players and minimum players
				// overwrite any earlier values, so choosing again replaces a previous rule; the
				// member screen later reads the maximum players set here.
				inputData().setRuleId(info.getId());
				inputData().setTimelimit(info.getDefaultTimeLimit());
				inputData().setMaxPlayers(info.getDefaultMaxPlayers());
				inputData().setMinPlayers(info.getMinPlayers());
				SquarePlazaCreateFragmentBase fragment;
				if (inputData().getTarget() == SquarePlazaInputData.TYPE_ALL) {
					// 全体広場作成なのでメンバーの選択は飛ばす
					fragment =
							SquarePlazaCreateConfirmFragment.createFragment(getArguments());
				} else {
					// フレンドを対象とする広場なのでメンバーの選択をする
					fragment =
							SquarePlazaCreateSelectMemberFragment.createFragment(getArguments());
				}
				openFragment(fragment);
			}
		});
	}
	
	/**
	 * ルール一覧情報のリストを生成
	 * @return Adapterにセットするリスト情報
	 */
	private List<Map<String, String>> createListData() {
		// mFilteredList is set here, before the click listener exists, and the click handler
		// relies on it keeping this order.
		mFilteredList = ruleInfoList(inputData().getTarget());
		ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for(int i = 0 ; i < mFilteredList.size() ; i++) {
        	SquarePlazaRuleInfo info = mFilteredList.get(i);
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("name", info.getName());
        	map.put("outline", info.getOutline());
        	data.add(map);
        }
        return data;
	}


	@Override
	protected int getCaptionId() {
		return R.string.jp_synotia_sdk_square_plaza_caption_rule;
	}
	
}
