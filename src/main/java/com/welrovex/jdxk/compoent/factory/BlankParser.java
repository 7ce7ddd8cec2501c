/*
 * Splits a question string into a flat list of items. Each #...# span becomes a blank whose answer
 * is the text between the hashes, the text between spans becomes plain-text items, and two
 * touching spans get a one-space separator item between them. parseBlanks walks the regex matches
 * left to right and keeps an offset at the end of the last match, so it knows what text lies
 * before the next one.
 */
package com.welrovex.jdxk.compoent.factory;

import com.welrovex.jdxk.compoent.bean.BlankItem;
import com.welrovex.jdxk.compoent.state.ItemState;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlankParser {
    public static final int[] bitFlags = new int[]{
            0x01,
            0x02,
            0x04
    };

    public static final int[] singleFlag=new int[]{
            0x01
    };

    /**
     * Subtracts each flag whose bit is set in number and returns true when nothing is left. With
     * bitFlags and 5: 5&1 leaves 4, 4&2 is 0, 4&4 leaves 0, so the result is true. With 9: 9&1
     * leaves 8, neither 2 nor 4 is set, and 8 remains, so the result is false.
     */
    public static boolean isDecomposable(int[] flags,int number){
        for(int i=0;i<flags.length;i++){
            if((flags[i]&number)>0)
                number-=flags[i];

        }
        return number<=0;
    }

    public static ArrayList<BlankItem> parseBlanks(String s){
        ArrayList<BlankItem> items=new ArrayList<>();

        // "a#b##c#d" yields " a", blank b, separator, blank c, " d".
        Pattern p=Pattern.compile("(#[^#]*#)");
        Matcher m=p.matcher(s);
        int offset=0;
        while (m.find()){
            if(m.start()>offset){
                BlankItem item=new BlankItem();
                // 0: plain text
                item.type=0;
                item.content=s.substring(offset,m.start());
                // Plain text gets a leading space so it does not touch the preceding blank when
                // drawn.
                if(item.content!=null && item.content.length()>0 && !item.content.startsWith(" ")){
                    item.content=" "+item.content;
                }
                items.add(item);
            }else if(offset!=0 && m.start()==offset){
                BlankItem item=new BlankItem();
                // -1: separator between two adjacent blanks
                item.type=-1;
                item.content=" ";
                items.add(item);
            }
            BlankItem item=new BlankItem();
            // 1: blank to be filled
            item.type=1;
            // Strips the two hashes, so "##" gives an empty answer.
            item.rightAnswer=s.substring(m.start()+1,m.end()-1);
            item.state= ItemState.unselect;
            items.add(item);
            offset=m.end();
        }
        // Adds the trailing text after the last blank, or the whole string when it holds no blank.
        if(offset<=s.length()-1){
            BlankItem item=new BlankItem();
            item.type=0;
            item.content=s.substring(offset);
            if(item.content!=null && item.content.length()>0 && !item.content.startsWith(" ")){
                item.content=" "+item.content;
            }
            items.add(item);
        }
        return items;
    }

}
