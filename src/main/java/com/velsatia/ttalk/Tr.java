package com.velsatia.ttalk;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** 번역 핸들러 — Google ML Kit On-device Translation (영→한)
 *  줄 단위로 번역하고 \n 끼워 다시 복원(줄바꿈 보존).
 *  영문자가 2개 이상 연속으로 없는 줄(숫자·한글 등)은 원문 그대로 통과.
 *  downloadModelIfNeeded 완료를 기다림 — 모델 없을 때만 다운로드, 이후 폰 내 로컬 연산.
 */
final class Tr {

    /**
     * One client is built lazily and reused. translate is synchronized, so one call runs at a
     * time.
     */
    private static Translator t;

    // 원문 → {"text":번역} 또는 {"error":...}
    static synchronized String translate(String text) {
        try {
            if (t == null) {
                t = Translation.getClient(
                        new TranslatorOptions.Builder()
                                .setSourceLanguage(TranslateLanguage.ENGLISH)
                                .setTargetLanguage(TranslateLanguage.KOREAN)
                                .build());
            }
            // 모델 다운로드(조건 없음) — 모델 없을 때만 실제 다운, 이후엔 즉시 통과
            Tasks.await(t.downloadModelIfNeeded(new DownloadConditions.Builder().build()), 180, TimeUnit.SECONDS);

            // 줄 단위 번역 → \n 복원(줄바꿈 보존). 영문 없는 줄은 원문 유지
            StringBuilder out = new StringBuilder();
            // A limit of -1 keeps trailing empty lines: "a\n\n" splits into "a", "", "".
            int n = 0;
            for (String ln : text.split("\n", -1)) {
                if (n++ > 0) out.append('\n');
                // Only lines with two or more adjacent ASCII letters are translated: "OK" is
                // translated, "A1" and "안녕" pass through.
                if (!ln.matches("(?s).*[A-Za-z]{2,}.*")) { out.append(ln); continue; }
                // Each line may wait up to 60 s.
                out.append(Tasks.await(t.translate(ln), 60, TimeUnit.SECONDS));
            }
            return new JSONObject().put("text", out.toString()).toString();
        } catch (Exception e) {
            // Tasks.await wraps failures, so the cause's message is preferred.
            Throwable c = e.getCause() != null ? e.getCause() : e;
            return err("번역 실패: " + c.getMessage());
        }
    }

    private static String err(String m) {
        // This fixed JSON is used if building the error object fails.
        try { return new JSONObject().put("error", m).toString(); } catch (Exception e) { return "{\"error\":\"번역 실패\"}"; }
    }
}
