// Stands in for the device's AI service app (package com.huawei.hiai, action
// com.huawei.action.TRANSLATION_SERVICE): the ITranslationService binder that the translation
// engine binds, handing out one session per key. A session answers init, support (the languages
// it translates), detect (the script of the text) and text translation, word by word through a
// small English-Chinese glossary; words it does not know pass through unchanged.
package com.huawei.hiai.translation.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hiai.translation.IDesTextBean;
import com.huawei.hiai.translation.IDetectRequest;
import com.huawei.hiai.translation.IDetectResponse;
import com.huawei.hiai.translation.IOriTextBean;
import com.huawei.hiai.translation.ISupportResponse;
import com.huawei.hiai.translation.ITranslationCallback;
import com.huawei.hiai.translation.ITranslationInterface;
import com.huawei.hiai.translation.ITranslationRequest;
import com.huawei.hiai.translation.ITranslationResponse;
import com.huawei.hiai.translation.ITranslationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AiTranslationService extends Service {
    private static final int OK = 200;
    private static final String[][] GLOSSARY = {
        {"hello", "你好"}, {"meeting", "会议"}, {"review", "评审"}, {"quarterly", "季度"},
        {"today", "今天"}, {"tomorrow", "明天"}, {"thanks", "谢谢"}, {"mail", "邮件"},
        {"report", "报告"}, {"project", "项目"}, {"invitation", "邀请"}, {"team", "团队"},
    };
    private static final Map<String, String> EN_ZH = new HashMap<>();
    private static final Map<String, String> ZH_EN = new HashMap<>();

    static {
        for (String[] pair : GLOSSARY) {
            EN_ZH.put(pair[0], pair[1]);
            ZH_EN.put(pair[1], pair[0]);
        }
    }

    private final Map<String, Session> mSessions = new HashMap<>();

    private final ITranslationService.Stub mBinder = new ITranslationService.Stub() {
        @Override
        public ITranslationInterface getInterface(String key) {
            synchronized (mSessions) {
                Session session = mSessions.get(key);
                if (session == null) {
                    session = new Session();
                    mSessions.put(key, session);
                }
                return session;
            }
        }

        @Override
        public void releaseInterface(String key) {
            synchronized (mSessions) {
                mSessions.remove(key);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** "zh-CHS" for text with Chinese characters, else "en-US". */
    static String detectLanguage(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.UnicodeScript.of(text.codePointAt(i)) == Character.UnicodeScript.HAN) {
                    return "zh-CHS";
                }
            }
        }
        return "en-US";
    }

    /** Translates the text word by word; Chinese is matched by its glossary words. */
    static String translate(String text, String from, String to) {
        if (from.equals(to)) {
            return text;
        }
        if ("zh".equals(from)) {
            String result = text;
            for (Map.Entry<String, String> e : ZH_EN.entrySet()) {
                result = result.replace(e.getKey(), " " + e.getValue() + " ");
            }
            return result.trim().replaceAll(" +", " ");
        }
        StringBuilder sb = new StringBuilder();
        for (String word : text.split("(?<=\\W)|(?=\\W)")) {
            String zh = EN_ZH.get(word.toLowerCase(Locale.ROOT));
            sb.append(zh != null ? zh : word);
        }
        // Chinese puts no space between words.
        return sb.toString().replaceAll("(?<=\\p{IsHan}) (?=\\p{IsHan})", "");
    }

    private static String base(String language) {
        return language == null || language.isEmpty() ? "" : language.split("[-_]")[0].toLowerCase(Locale.ROOT);
    }

    /** One client's session. Answers are sent as the parcels a remote service would write. */
    private static final class Session extends ITranslationInterface.Stub {
        @Override
        public void init(ITranslationCallback callback) throws RemoteException {
            callback.onInit();
        }

        @Override
        public void support(int type, ITranslationCallback callback) throws RemoteException {
            Parcel p = Parcel.obtain();
            ArrayList<String> languages = new ArrayList<>();
            // The language list is fixed at English and Chinese whatever type is asked, where the
            // device service reports the languages it actually has.
            languages.add("en-US");
            languages.add("zh-CHS");
            p.writeList(languages);
            p.writeInt(type);
            p.writeInt(OK);
            p.setDataPosition(0);
            ISupportResponse response = ISupportResponse.CREATOR.createFromParcel(p);
            p.recycle();
            callback.onSupport(response);
        }

        @Override
        public void detect(IDetectRequest request, ITranslationCallback callback) throws RemoteException {
            Parcel in = Parcel.obtain();
            request.writeToParcel(in, 0);
            in.setDataPosition(0);
            String text = in.readString();
            in.recycle();
            Parcel p = Parcel.obtain();
            p.writeString(text);
            p.writeString(detectLanguage(text));
            p.writeInt(OK);
            p.writeLong(0L);
            p.setDataPosition(0);
            IDetectResponse response = IDetectResponse.CREATOR.createFromParcel(p);
            p.recycle();
            callback.onDetect(response);
        }

        @Override
        public void translationText(ITranslationRequest request, ITranslationCallback callback)
                throws RemoteException {
            Parcel in = Parcel.obtain();
            request.writeToParcel(in, 0);
            in.setDataPosition(0);
            List<IOriTextBean> texts = new ArrayList<>();
            in.readList(texts, IOriTextBean.class.getClassLoader());
            String from = in.readString();
            String to = in.readString();
            in.recycle();
            if (from.isEmpty()) {
                StringBuilder all = new StringBuilder();
                for (IOriTextBean t : texts) {
                    all.append(t.getOriText());
                }
                from = detectLanguage(all.toString());
            }
            ArrayList<IDesTextBean> translated = new ArrayList<>();
            for (IOriTextBean t : texts) {
                Parcel bean = Parcel.obtain();
                bean.writeString(translate(t.getOriText(), base(from), base(to)));
                bean.writeString(from);
                bean.writeString(to);
                bean.writeInt(0);
                bean.setDataPosition(0);
                translated.add(IDesTextBean.CREATOR.createFromParcel(bean));
                bean.recycle();
            }
            Parcel p = Parcel.obtain();
            p.writeParcelable(request, 0);
            p.writeList(translated);
            p.writeInt(OK);
            p.writeString(from);
            p.writeString(to);
            p.writeString("final");
            p.writeLong(0L);
            p.setDataPosition(0);
            ITranslationResponse response = ITranslationResponse.CREATOR.createFromParcel(p);
            p.recycle();
            callback.onTextTranslationResult(response);
        }

        @Override
        public void startVoiceTranslation(String oriLanguage, String desLanguage, boolean isNeedAudio,
                ITranslationCallback callback) throws RemoteException {
            // Speech is never translated here. Every start answers at once with an error response
            // built from code 101, where the device's AI service would go on to send voice
            // translation results.
            callback.onVoiceTranslationResult(ITranslationResponse.createError(101));
        }

        /**
         * The body is empty, so audio written here is dropped and no callback follows. The device
         * service instead uses that audio for voice translation.
         */
        @Override
        public void writeAudio(byte[] data, ITranslationCallback callback) {
        }

        @Override
        public void stopTranslation(ITranslationCallback callback) {
        }
    }
}
