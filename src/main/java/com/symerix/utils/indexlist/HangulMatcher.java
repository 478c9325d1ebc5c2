/*
 * Tests whether a query appears as a contiguous run inside a target string, where a bare Hangul
 * initial consonant in the query matches any precomposed syllable that starts with it. Other
 * characters must match exactly. For example, with target "한국어" and query "ㄱㅇ", '한' starts with ㅎ
 * and is skipped, then '국' and '어' match ㄱ and ㅇ, so the result is true.
 */
package com.symerix.utils.indexlist;

public class HangulMatcher{
    private static final char[] initialConsonants = {'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
        'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};
    
    public static boolean matchesInitials(String matchTarget, String query){
        if (matchTarget == null || query == null || query.length() > matchTarget.length())
            return false;
        int mi = 0, qi = 0;
        if (query.isEmpty())
            return true;
        // Until the first query character matches, only the target index advances; after that, any
        // mismatch ends the scan and the result is false.
        do{
            if(isHangulSyllable(matchTarget.charAt(mi)) && isInitialConsonant(query.charAt(qi))){
                if(query.charAt(qi) == toInitialConsonant(matchTarget.charAt(mi))){
                    mi++;
                    qi++;
                }
                else if(qi > 0)
                    break;
                else
                    mi++;
            }
            else{
                if(query.charAt(qi) == matchTarget.charAt(mi)){
                    mi++;
                    qi++;
                }
                else if(qi > 0)
                    break;
                else
                    mi++;
            }
        }while(mi < matchTarget.length() && qi < query.length());
        return qi == query.length();
    }
    
    private static boolean isHangulSyllable(char c){
    	return '\uAC00' <= c && c <= '\uD7A3'; 
    }
    
    private static boolean isInitialConsonant(char c){
        for(char ic: initialConsonants){
            if(c == ic || c == ic)
            	return true;
        }
        return false;
    }
    
    private static char toInitialConsonant(char c){
        // Each initial consonant spans 588 consecutive code points (21 vowels times 28 finals in
        // the Unicode layout), so '나' at offset 1176 maps to index 2, ㄴ; only valid after
        // isHangulSyllable passes.
        return initialConsonants[(int)(c - '\uAC00') / 588];
    }
}
