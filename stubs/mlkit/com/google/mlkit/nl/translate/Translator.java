// Stand-in for ML Kit's on-device translator (not served here; an on-device model is beyond any served
// package). Each word found in a short word list is replaced, other words are
// kept. Its tasks come from the real play-services Tasks and are complete when returned.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Translator {
  private static final Map<String, String> WORDS = new HashMap<>();
  static {
    String[] w = {"hello", "안녕하세요", "hi", "안녕", "good", "좋은", "morning", "아침", "night", "밤",
        "thank", "감사", "thanks", "고마워요", "you", "당신", "i", "나", "love", "사랑해요", "yes", "네",
        "no", "아니요", "ok", "좋아요", "call", "전화", "me", "나에게", "today", "오늘", "tomorrow", "내일",
        "family", "가족", "report", "보고", "done", "완료", "file", "파일", "world", "세상"};
    for (int i = 0; i < w.length; i += 2) WORDS.put(w[i], w[i + 1]);
  }
  private static final Pattern WORD = Pattern.compile("[A-Za-z]+");

  Translator(TranslatorOptions options) {}

  /**
   * The conditions argument is ignored.
   */
  public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) { return Tasks.forResult(null); }

  public Task<String> translate(String text) {
    // Letter runs are looked up lowercased, so "Hello, world!" gives "안녕하세요, 세상!", unlike ML Kit's
    // model-based sentence translation.
    return Tasks.forResult(WORD.matcher(text).replaceAll(m -> WORDS.getOrDefault(m.group().toLowerCase(), m.group())));
  }
}
