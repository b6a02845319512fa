/*
 * Learns which input candidates a user picks and turns that into ranking boosts and next-word
 * suggestions. Each record call updates per-entry counts, user-supplied words, and counts of which
 * entry followed which previous word. The contexts set indexes the previous-word side of pairs so
 * that lookups can fail fast. A logical clock advances on changes and serves both as recency and
 * as the revision callers poll. Everything round-trips through tab-separated lines with Base64
 * fields.
 */
package com.jalralia.inputmethod.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class SelectionHistory {
 private static final int LIMIT=2048;
 private static final int PAIR_LIMIT=4096;
 private static final class Stat { int count; long last; boolean pinned; }
 private long clock;
 private final LinkedHashMap<String,Stat> counts=new LinkedHashMap<>();
 private final LinkedHashMap<String,InputEngine.Entry> words=new LinkedHashMap<>();
 private final LinkedHashMap<String,Integer> pairs=new LinkedHashMap<>();
 private final Set<String> contexts=new HashSet<>();
 /**
  * Only en-zh text is case-folded, so "Hello" and "hello" share one key there, while Chinese text
  * stays as typed.
  */
 private static String norm(String v,String d){return d.equals("en-zh")?v.toLowerCase(Locale.ROOT):v;}
 private static String key(InputEngine.Entry e){return e.direction+'\u001f'+norm(e.text,e.direction)+'\u001f'+e.pinyin;}
 private static String pair(InputEngine.Entry e,String previous){return e.direction+'\u001f'+norm(previous,e.direction)+'\u001e'+key(e);}
 private static String enc(String s){return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));}
 private static String dec(String s){return new String(Base64.getUrlDecoder().decode(s),StandardCharsets.UTF_8);}
 /**
  * Only two kinds of entry qualify: en-zh words of at most 64 chars that start with a letter and
  * use apostrophes or hyphens only as joins, and zh-en phrases of 2 to 24 Han characters with one
  * pinyin syllable per character. Every ja entry fails.
  */
 private static boolean learnable(InputEngine.Entry e){
  if(e.direction.equals("en-zh"))return e.text.length()<=64&&e.text.matches("[A-Za-z][A-Za-z0-9]*(?:['-][A-Za-z0-9]+)*");
  if(e.direction.equals("zh-en"))return e.text.matches("\\p{IsHan}{2,24}")&&e.pinyin.matches("[a-zv]+(?: [a-zv]+)*")&&e.pinyin.split(" ").length==e.text.codePointCount(0,e.text.length());
  return false;
 }
 public synchronized void record(InputEngine.Entry e){record(e,"");}
 public synchronized void record(InputEngine.Entry e,String previous){
  if(e==null||e.text.isEmpty()||!(e.direction.equals("en-zh")||e.direction.equals("zh-en")||e.direction.equals("ja")))return;
  // An empty id or a "user:" id marks a user-supplied word. It must pass learnable and is stored
  // in words under an id derived from its key.
  boolean custom=e.id.isEmpty()||e.id.startsWith("user:");
  if(custom&&!learnable(e))return;
  String k=key(e); Stat s=counts.computeIfAbsent(k,x->new Stat()); s.count=Math.min(9999,s.count+1); s.last=++clock;
  if(custom)words.put(k,new InputEngine.Entry("user:"+enc(k),e.text,e.pinyin,"未收录","",e.direction));
  if(previous!=null&&!previous.isEmpty()&&previous.length()<=64){String p=pair(e,previous);pairs.put(p,Math.min(9999,pairs.getOrDefault(p,0)+1));contexts.add(p.substring(0,p.indexOf('\u001e')));}
  trim();
 }
 private void trim(){
  // Evicts the lowest score of pinned bonus + count*10000 + last. A pinned entry therefore
  // outlasts unpinned ones, and among equal counts the least recently used goes first; its stored
  // word goes with it.
  while(counts.size()>LIMIT){String oldest=null;long score=Long.MAX_VALUE;for(Map.Entry<String,Stat>en:counts.entrySet()){Stat s=en.getValue();long v=(s.pinned?1_000_000_000L:0)+(long)s.count*10_000L+s.last;if(v<score){score=v;oldest=en.getKey();}}if(oldest==null)break;counts.remove(oldest);words.remove(oldest);}
  boolean pairRemoved=false;
  // Pairs leave in insertion order, and updating an existing pair does not move it.
  while(pairs.size()>PAIR_LIMIT){pairs.remove(pairs.keySet().iterator().next());pairRemoved=true;}
  if(pairRemoved)rebuildContexts();
 }
 private void rebuildContexts(){contexts.clear();for(String p:pairs.keySet())contexts.add(p.substring(0,p.indexOf('\u001e')));}
 public synchronized boolean hasContext(String direction,String word){return contexts.contains(direction+'\u001f'+norm(word,direction));}
 public synchronized List<String> following(String direction,String previous){
  // The prefix ends after the follower's direction, so the text up to the next U+001F is the
  // suggested word.
  if(!hasContext(direction,previous))return Collections.emptyList();String prefix=direction+'\u001f'+norm(previous,direction)+'\u001e'+direction+'\u001f';
  Map<String,Integer>best=new TreeMap<>();
  for(Map.Entry<String,Integer>en:pairs.entrySet()){
   String k=en.getKey();if(!k.startsWith(prefix))continue;int end=k.indexOf(31,prefix.length());if(end<=prefix.length())continue;
   best.merge(k.substring(prefix.length(),end),en.getValue(),Math::max);
  }
  // The TreeMap yields alphabetical order and the sort is stable, so ties stay alphabetical; at
  // most three words are returned.
  List<String>words=new ArrayList<>(best.keySet());words.sort(Comparator.comparingInt(best::get).reversed());
  return words.subList(0,Math.min(words.size(),3));
 }
 public synchronized int boost(InputEngine.Entry e){return boost(e,"");}
 /**
  * Example: a count of 3 gives 600*log2(4)=1200, plus 300 if seen within the last 64 ticks, plus
  * 1200 per prior pair (capped at 8000), plus 18000 if pinned. The sum is capped at 26000.
  */
 public synchronized int boost(InputEngine.Entry e,String previous){if(e==null)return 0;Stat s=counts.get(key(e));if(s==null)return 0;int global=(int)Math.min(6000,600*Math.log1p(s.count)/Math.log(2));int recent=s.count>0&&clock-s.last<64?300:0;int contextual=(previous==null||previous.isEmpty())?0:Math.min(8000,pairs.getOrDefault(pair(e,previous),0)*1200);return Math.min(26000,global+recent+contextual+(s.pinned?18000:0));}
 /**
  * A user word with no id is recorded first, so it is stored in words before being pinned.
  */
 public synchronized void pin(InputEngine.Entry e){if(e==null||(e.id.isEmpty()&&!learnable(e)))return;if(e.id.isEmpty())record(e);Stat s=counts.computeIfAbsent(key(e),x->new Stat());s.pinned=true;s.last=++clock;trim();}
 public synchronized void forget(InputEngine.Entry e){
  // Drops pairs where the entry was the follower and pairs where its text was the previous word.
  // Contexts are then rebuilt, and bumping the clock changes revision.
  if(e==null)return;String k=key(e);String prefix=e.direction+'\u001f'+norm(e.text,e.direction)+'\u001e';counts.remove(k);words.remove(k);pairs.keySet().removeIf(p->p.endsWith("\u001e"+k)||p.startsWith(prefix));rebuildContexts();clock++;
 }
 public synchronized List<InputEngine.Entry> userEntries(String direction){List<InputEngine.Entry>r=new ArrayList<>();for(InputEngine.Entry e:words.values())if(e.direction.equals(direction))r.add(new InputEngine.Entry(e.id,e.text,e.pinyin,e.gloss,e.pos,e.direction));return r;}
 public synchronized long revision(){return clock;} public synchronized int size(){return counts.size();} public synchronized void clear(){counts.clear();words.clear();pairs.clear();contexts.clear();clock++;}
 /**
  * C lines come before U lines because restore keeps a U line only if its count is already loaded.
  */
 public synchronized String serialize(){StringBuilder b=new StringBuilder("v2\t").append(clock).append('\n');for(Map.Entry<String,Stat>en:counts.entrySet()){Stat s=en.getValue();b.append("C\t").append(enc(en.getKey())).append('\t').append(s.count).append('\t').append(s.last).append('\t').append(s.pinned?1:0).append('\n');}for(InputEngine.Entry e:words.values())b.append("U\t").append(enc(e.direction)).append('\t').append(enc(e.text)).append('\t').append(enc(e.pinyin)).append('\n');for(Map.Entry<String,Integer>en:pairs.entrySet())b.append("B\t").append(enc(en.getKey())).append('\t').append(en.getValue()).append('\n');return b.toString();}
 /**
  * Input longer than 3,000,000 chars or with an unknown header yields an empty history. v1 lines
  * are key\tcount and get fresh clock stamps. A C key must start with zh-en or en-zh, so ja counts
  * are not restored. A malformed line is skipped.
  */
 public static SelectionHistory restore(String value){SelectionHistory h=new SelectionHistory();if(value==null||value.length()>3_000_000)return h;boolean old=value.startsWith("v1\n");if(!old&&!value.startsWith("v2\t"))return h;String[]l=value.split("\n",8194);if(!old)try{h.clock=Math.max(0,Math.min(1_000_000_000_000L,Long.parseLong(l[0].substring(3))));}catch(RuntimeException e){return new SelectionHistory();}for(int i=1;i<l.length;i++)try{String[]p=l[i].split("\t",-1);if(old||(p.length==5&&p[0].equals("C"))){if(h.counts.size()>=LIMIT)continue;String k=dec(p[old?0:1]);int c=Integer.parseInt(p[old?1:2]);if(c<0||c>9999||k.length()>256||k.chars().filter(v->v==31).count()!=2||!(k.startsWith("zh-en\u001f")||k.startsWith("en-zh\u001f")))continue;Stat s=new Stat();s.count=c;s.last=old?++h.clock:Math.max(0,Math.min(h.clock,Long.parseLong(p[3])));s.pinned=!old&&p[4].equals("1");h.counts.put(k,s);continue;}if(p.length==4&&p[0].equals("U")&&h.words.size()<LIMIT){InputEngine.Entry e=new InputEngine.Entry("",dec(p[2]),dec(p[3]),"未收录","",dec(p[1]));String k=key(e);if(learnable(e)&&h.counts.containsKey(k))h.words.put(k,new InputEngine.Entry("user:"+enc(k),e.text,e.pinyin,e.gloss,"",e.direction));continue;}if(p.length==3&&p[0].equals("B")&&h.pairs.size()<PAIR_LIMIT){String k=dec(p[1]);int c=Integer.parseInt(p[2]);if(k.length()<=512&&k.indexOf('\u001e')>0&&c>0&&c<=9999)h.pairs.put(k,c);}}catch(RuntimeException e){}h.rebuildContexts();return h;}
}
