/*
 * Keeps a list of resource name strings and treats two names as the same when they differ only by
 * a trailing ":"-separated UUID. parse rebuilds the list from the text toString produces. add,
 * contains, indexOf and remove all compare names through stripUuidSuffix.
 */
package jp.prilafen.tlc.tlcPointApplication.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalTopics implements Serializable {
    public ArrayList<String> arns = new ArrayList<>();

    // 末尾の要素がUUIDであれば取り除いた文字列を返す(それ以外はそのまま返す)
    public static String stripUuidSuffix(String serviceResourceName){
        // For example, "a:b:c:<uuid>" returns "a:b:c". A name that is only a UUID, with no colon,
        // returns an empty string.
        String arnElements[] = serviceResourceName.split(":");
        List<String> elementList = Arrays.asList(arnElements);
        String lastElement = elementList.get(elementList.size() -1);
        // matches() requires the whole last element to be a UUID in 8-4-4-4-12 hex groups, in
        // either letter case.
        final String expression = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
        Pattern uuidExpression = Pattern.compile(expression);
        Matcher uuidMatcher = uuidExpression.matcher(lastElement);
        if(uuidMatcher.matches()){
            // 最後のUUIDを取り除いた文字列
            String retval = "";
            for (int i = 0; i < elementList.size() -1; i++) {
                if(retval != "") {
                    retval += ":";
                }
                retval += elementList.get(i);
            }
            return retval;
        }else{
            // そのまま返す
            return serviceResourceName;
        }
    }

    public static boolean hasUuidSuffix(String serviceResourceName){
        String stripped =  stripUuidSuffix(serviceResourceName);
        return !stripped.equals(serviceResourceName);
    }

    /**
     * Reverses toString, so "[x, y]" becomes x and y. Null or empty input gives an empty list, and
     * duplicates are kept here, unlike in add.
     */
    public static LocalTopics parse(String json){
        LocalTopics local = new LocalTopics();
        if(json != null && !json.equals("")){
            final String regex = ",";
            String[] arns = json.replace("[","").replace("]","").split(regex);
            for (String arn : arns ) {
                arn = arn.trim();
                if(arn.length() > 0) {
                    local.arns.add(arn);
                }
            }
        }
        return local;
    }

    public void add(String arn){
        if(!contains(arn)){
            arns.add(arn);
        }
    }

    public boolean contains( String arn ){
        return indexOf(arn) != -1;
    }

    /**
     * Both sides are stripped, so this finds the first entry whose stripped form equals the
     * argument's. remove deletes only that first match.
     */
    public int indexOf( String arn ){
        String strippedArn = stripUuidSuffix(arn);
        for (int i = 0; i<arns.size(); i++) {
            if(strippedArn.equals(stripUuidSuffix(arns.get(i)))){
                return i;
            }
        }
        return -1;
    }

    public void remove( String arn ){
        // 既存の登録済みデバイスチェック
        int index = indexOf(arn);
        if( index != -1){
            arns.remove(index);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(arns.toArray());
    }
}
