package com.galvonex.lab.ar.search;

import android.os.Bundle;

import com.galvonex.lab.ar.sys.SPUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * @brief user defined list for recording chaining-search status
 */
public class SPChainState {
    
    private static final String TAG                  = SPChainState.class.getSimpleName();
    private static final boolean LOCAL_LOGD          = false;
    
    /**
     * @brief static strings for save() and restore() 
     */
    private static String SAVE_CONCAT_SYMBOL = "&##&";
    
    /**
     * @brief the instance of singleton
     */
    private static SPChainState sInstance = null;
    
    /**
     * @brief counter for tracking the FIFO order
     */
    private int mCounter;
    
    /**
     * @brief next position in the chaining list
     */
    private int mNext;
    
    /**
     * @brief chaining list
     */
    private ArrayList<SPChainData> mChainList;
    
    private SPChainState(){
        mChainList = new ArrayList<SPChainData>();
    }
    
    /**
     * @brief get the instance of singleton
     */
    public static SPChainState getInstance() {
        
        if(sInstance == null) {
            sInstance = new SPChainState();
        }
        return sInstance;
    }
    
    public String getItemVlaue(String key)
    {
        String value = null;
        
        int c = mChainList.size();
        if(c > 0)
        {
            Map<String, String> items = getItems(0, c-1);
            value = items.get(key);
        }
        
        return value;
    }
    
    public void setNext(int pos)
    {
        mNext = pos;
    }
    
    public int getNext()
    {
        return mNext;
    }
    
    /**
     * @brief reset the counter to 0
     */
    public void reset(){

        mNext = 0;
    }
    
    /**
     * @brief parse items in query string and find match name in chaining list
     * 
     * @param query  query string in form ("name1=value1&name2=value2...")
     * @param append  if true, when there are no match, append a new one at the end
     * @param retain  if true, appending does not move the next position
     * @return the number of appended items
     */
    public int findReplace(String query, boolean append, boolean retain){
        
        int append_failed = 0;
        
        Bundle ba = null;
        if(query != null){
            ba = SPUtil.splitParams(query, "=", "&", true);
            if(ba != null){
                
                Set<String> keys = ba.keySet();
                for(String k: keys){
                    String v =  ba.getString(k);
                    if(findReplace(k,   v ) == false){
                        if(append){    
                            set(mChainList.size(), k, v, retain);
                        append_failed++;
                        }
                    }
                }
            }
        }
        return append_failed;
    }
    
    public boolean findReplace(String name, String value){
    
        SPChainData cd;
        int count = mChainList.size();
        boolean result = false;
        
        for(int i = 0; i < count; i++)
        {
            cd  = mChainList.get(i);
            if(cd.name.equals(name))
            {
                cd.value = value;
                i = count;
                result =  true;
            }
        }
        return result;
    }
    
    /**
     * @brief set values of an item in list 
     */
    public void set(int pos, String name, String value, boolean retain){
        
        SPChainData cd = null;
        
        int count = mChainList.size();
        
        if (pos == count){
            int p = addData(name, value);
            if(retain == false){
                p++;
                mNext = p;
            }
        }
        else if(pos < count)
        {
            cd = mChainList.get(pos);
            cd.name = name;
            cd.value = value;
            if (pos > 0) {
                cd.prev = mChainList.get(pos - 1).curr;
            }

            if(retain == false){
                cd.curr = mCounter++;
                mNext = pos + 1;
            }
        }
    }

    /**
     * @return the name-value map in sorted order
     */
    public Map<String, String> getItems(int start, int end, boolean bypass_empty){
        
        Map<String, String> items = new LinkedHashMap<String, String >();

        int count = mChainList.size();
        
        SPChainData cd;
        for(int i = start; i < end + 1; i++)
        {
            if(i < count){
                cd  = mChainList.get(i);
                String value = cd.value;

                if(bypass_empty == false || (value != null && value.equals("") == false)){
                    items.put(cd.name, cd.value);
                }
            }
        }

        return items;
    }
    
    public Map<String, String> getItems(int start, int end)
    {
        return getItems(start, end, false);
    }
    
    /**
     * @brief  get the url query string containing current chaining items
     * @return a string in format of "name1=value1&name2=value2&..." 
     */
    public String getHttpQueryString(){
        
        return concatData("&", "UTF-8", 0, mNext - 1);
    }
    
    /**
     * @brief get the url query string containing selected chaining items
     * @return a string in format of "name1=value1&name2=value2&..." 
     */
    public String getHttpQueryString (int index, int next){
        
        return concatData("&", "UTF-8", index, next);
    }
    
    
    /**
     * @brief get the url query string containing selected chaining items
     * @return a string in format of "name1=value1&name2=value2&..." 
     */
    public String getHttpQueryString(int[] requested){
        
        return concatData("&", "UTF-8", requested);
    }
    
    /**
     * @brief  get the url query string containing current chaining items
     * @return a string in format of "name1=value1&name2=value2&..." 
     */
    public String getPlainHttpQueryString(){
        
        return concatData("&", null, 0, mNext - 1);
    }
    
    /**
     * @brief get the url query string containing selected chaining items
     * @return a string in format of "name1=value1&name2=value2&..." 
     */
    public String getPlainHttpQueryString (int index, int next){
        
        return concatData("&", null, index, next);
    }
    
    
    /**
     * @brief get the url query string containing selected chaining items
     * @return a string in format of "name1=value1&name2=value2&..." 
     */
    public String getPlainHttpQueryString(int[] requested){
        
        return concatData("&", null, requested);
    }
    
    /**
     * @brief concat selected pairs of name-value. format is "name1=value1&name2=value2&..."
     * @param symbol the symbol connecting name-value pairs.
     * @param encoding the encoding of values. if null or empty, does not encode.
     * @param requested the indexes of the selected items.
     * 
     * @return a string like "name1=value1&name2=value2..."
     */
    private String concatData(String symbol, String encoding, int[] requested){
        
        StringBuilder sb = new StringBuilder();
        
        SPChainData cd;
        for(int i: requested)
        {
            
            cd = mChainList.get(i);
            if(cd != null)
            {
                if(sb.length () > 0)
                {
                    sb.append(symbol);
                }
                if(encoding != null && encoding.length() != 0)
                {
                    String encoded = cd.value == null ? "" : cd.value;

                    try {
                        encoded = URLEncoder.encode(encoded, encoding);
                    } catch (UnsupportedEncodingException ex) {
                    }

                    sb.append(cd.name + "=" + encoded);
                }
                else{
                  sb.append(cd.name + "=" + cd.value);
                }
            }
        }
        return sb.toString();
    }
    
    /** 
     * @brief get the selected chaining items for saving
     * @return a string in format of 'a=b&##&c=d'
     */
    public String getChains(int index, int next){
        return concatData(SAVE_CONCAT_SYMBOL, "", index, next);
    }
    
    public void restoreChains(String unconcat_datas){
        
        String[] kvs;
        String[] kv;
        
        reset();
        
        if(unconcat_datas.length() > 0){
            
            kvs = unconcat_datas.split(SAVE_CONCAT_SYMBOL);
            for(String s:kvs)
            {
                kv = s.split("=");
                set(mNext, kv[0], kv.length < 2 ? "" : kv[1],false);
            }
        }
    }
    
    /** concat selected pairs of name-value. format is "name1=value1&name2=value2&..."
     * @param symbol the symbol connecting name-value pairs.
     * @param encoding the encoding of values. if null or empty, does not encode.
     * @param  index,  the starting index.
     * @param  next, the ending index.
     * 

     * @return   a string like "name1=value1&name2=value2..."
     */
    private String concatData(String symbol, String encoding, int index, int next){
        
        int[] selected = new int[next - index + 1];
        
        int j = 0;
        for(int i = index; i < next + 1; i++){
            selected[j++] = i;
        }
        return concatData(symbol, encoding, selected);
    }
    
    /**
     * @brief add a data information to chaining list
     * 
     * @param name  name of value
     * @param value  value of name
     * @return index of the added item in chaining list
     */
    private int addData(String name, String value){
        
        int count = mChainList.size();
        
        int prev = -1;
        if(!mChainList.isEmpty()){
            prev = mChainList.get(count - 1).curr;
        }
        SPChainData cd = new SPChainData(prev, mCounter++, name, value);
        
        mChainList.add(cd);
        
        return count;
    }

    /**
     * @brief data structure for chaining search state
     */
    static class SPChainData {
        
        public int prev;
        public int curr;
        public String name;
        public String value;
        
        public SPChainData(int p, int c, String n, String d){
            this.prev  = p;
            this.curr  = c;
            this.name  = n;
            this.value = d;
        }
    }
}
