/*
 * Supplies the advertisement list to the repository as an RxJava Observable. fetchAdvertisements
 * defers all work until subscription. Its callable builds a fixed JSON document and hands it to
 * parseAdvertisements, which goes through the success flag, responseObject and data array to build
 * AdvertisementModel objects. The work runs on the io scheduler under a 30-second timeout; a
 * TimeoutException, like any parse failure, reaches the subscriber as an error instead of being
 * thrown to the caller. The service is a lazily created, process-wide singleton.
 */
package org.schabi.newpipe.services;

import android.util.Log;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.DownloaderImpl;
import org.schabi.newpipe.models.AdvertisementModel;

/**
 * Service providing advertisements, parsed from bundled static JSON data.
 */
public class AdvertisementService {
    
    private static AdvertisementService instance;
    private final DownloaderImpl downloader;
    
    /**
     * Private so that instances come only from getInstance; the downloader is looked up once here.
     */
    private AdvertisementService() {
        this.downloader = DownloaderImpl.getInstance();
    }
    
    /**
     * Synchronized so concurrent first calls cannot create two services.
     */
    public static synchronized AdvertisementService getInstance() {
        if (instance == null) {
            instance = new AdvertisementService();
        }
        return instance;
    }
    
    /**
     * Provide the advertisements parsed from the static data, on the io scheduler
     */
    public Observable<List<AdvertisementModel>> fetchAdvertisements() {
        // fromCallable runs the lambda again for each subscriber, so every fetch builds and parses
        // the data from scratch. An exception thrown inside is delivered to onError.
        // subscribeOn(io) moves that work off the calling thread, and timeout signals
        // TimeoutException if no item arrives within 30 seconds.
        return Observable.fromCallable(() -> {
            // Laid out in the shape parseAdvertisements reads: a success flag, a message that the
            // parser ignores, and responseObject.data holding objects with id, title, imageUrl,
            // iconUrl, summary, description and productUrl strings. It has three entries, so a
            // successful parse yields three models in this order.
            String staticData = "{\n" +
                "  \"success\": true,\n" +
                "  \"message\": \"Products fetched successfully\",\n" +
                "  \"responseObject\": {\n" +
                "    \"data\": [\n" +
                "      {\n" +
                "        \"id\": \"683534a90fb6c5f7178e4fa3\",\n" +
                "        \"title\": \"Melodia\",\n" +
                "        \"imageUrl\": \"https://img.youtube.com/vi/qwxGWv12W0E/maxresdefault.jpg\",\n" +
                "        \"iconUrl\": \"https://img.youtube.com/vi/AtkE-PyqcXw/hqdefault.jpg\",\n" +
                "        \"summary\": \"Melodia is a fast, ad-free music app for Android that lets you stream and download high-quality songs. Just like YouTube Music, but better.\",\n" +
                "        \"description\": \"## Melodia – Powerful, Simple & Unlimited Music Player\\n\\n**Melodia** is a lightweight and powerful music streaming app for Android, offering a full-featured experience similar to **YouTube Music** – but faster, cleaner, and completely **ad-free**. \\n\\nWith Melodia, you can:\\n- **Stream music online**\\n- **Play music in the background**\\n- **Keep music playing even when the screen is off**\\n- **Download songs to listen offline anytime**\\n\\nWhether you're into pop, lo-fi, EDM, or classical, Cadenza delivers a smooth, high-quality listening experience.\\n\\n### 🔥 Key Features\\n\\n- 🎵 **YouTube Music-style experience** with no ads and better performance  \\n- 🔊 **Background play** and **screen-off playback**  \\n- 📥 **Download music for offline listening**  \\n- 🔍 **Smart search** by song title, artist, or genre  \\n- 🎧 **High-quality sound:** supports from 128kbps up to 320kbps  \\n- 🧠 **Smart music recommendations** based on your listening habits  \\n- 📂 **Create and manage playlists** with ease  \\n- 💡 **Minimal, intuitive user interface**  \\n- 🚫 **No ads**, no interruptions  \\n- 📱 **Lightweight & optimized** for all Android devices  \\n\\nStart listening the way you want – anytime, anywhere – with **Melodia**. 🎧🚀\",\n" +
                "        \"productUrl\": \"https://cadenza.example/version/melodiav130.apk\"\n" +
                "      },\n" +
                "      {\n" +
                "        \"id\": \"68396750818a36c224634294\",\n" +
                "        \"title\": \"Scribbly: AI Note Taker, Notebook\",\n" +
                "        \"imageUrl\": \"https://images.example/scribbly-banner.jpg\",\n" +
                "        \"iconUrl\": \"https://play-lh.googleusercontent.com/19Wd7RVAne5ms1A3TXFr12j8v3VL0JaLPTIeMoReYmeet8uj8fpzQGzKPwxgOVmZNomx=s112-rw\",\n" +
                "        \"summary\": \"Scribbly is a powerful AI note-taking tool that converts voice into structured notes, summarizes meetings, and organizes your knowledge intelligently.\",\n" +
                "        \"description\": \"Meet **Scribbly** — your intelligent AI note-taking companion that helps you capture ideas, meetings, and lectures effortlessly. Whether you're a student, professional, or content creator, Scribbly empowers you to go beyond basic notes and unlock real knowledge value.\\n\\n### Why Scribbly Stands Out:\\n- 🎤 **Speak, and It Writes** – Record and transcribe with 99% accuracy in real time.\\n- 🧠 **Smarter Notebooks** – Scribbly connects related ideas and learns your patterns.\\n- 🗂️ **Instant Organization** – Turn voice into structured, searchable notes instantly.\\n- 📋 **Auto Meeting Minutes** – Generate summaries and action points without lifting a finger.\\n- 🌐 **Multilingual Support** – Translate your notes into multiple languages seamlessly.\\n- 📊 **Mind Map Visuals** – Visualize ideas through dynamic concept maps.\\n- 🎬 **AI Shorts** – Convert your notes into engaging audio and video explainers.\\n- 🧑‍🎓 **Study Tools** – Flashcards and quizzes that make learning easier and faster.\\n\\n### Perfect for:\\n- **Busy Professionals** – Never miss a detail from meetings again.\\n- **Students** – Turn lectures into study guides with connected, searchable knowledge.\\n- **Creators** – Repurpose voice notes into scripts, posts, or content outlines.\\n\\nScribbly is more than a notebook — it's an AI-powered brain for your ideas.\\n\\n📱 Download Scribbly now and start transforming your voice into organized, actionable, and shareable knowledge — instantly.\",\n" +
                "        \"productUrl\": \"https://scribbly.example/install\"\n" +
                "      },\n" +
                "      {\n" +
                "        \"id\": \"685a82fd20febc270b79a8fe\",\n" +
                "        \"title\": \"ClipSaver\",\n" +
                "        \"imageUrl\": \"https://play-lh.googleusercontent.com/bBFYtGiv66guTme98HZDTroyx_-j4tJkV4MTdzBHyIUgngjNN0kTZEro6xXddjnJBDc=w832-h470-rw\",\n" +
                "        \"iconUrl\": \"https://img.youtube.com/vi/qB80gQZcgVw/maxresdefault.jpg\",\n" +
                "        \"summary\": \"ClipSaver is a mobile app that can download high-quality videos from multiple platforms such as Tiktok, Facebook, and Instagram.\",\n" +
                "        \"description\": \"## ClipSaver – Fast, Versatile & High-Quality Video Downloader\\n\\n**ClipSaver** is a powerful and lightweight mobile app that lets you download high-quality videos from your favorite platforms — including **TikTok**, **Facebook**, **Instagram**, and more — all without watermarks and completely **ad-free**.\\n\\nWith ClipSaver, you can:\\n- 📥 **Download videos in HD/Full HD/4K**\\n- ⚡ **Save videos instantly with just one tap**\\n- 🧼 **Remove watermarks** for a clean and professional look\\n- 📁 **Manage your downloaded content** easily\\n- 🔄 **Convert videos to audio** for offline listening\\n\\nWhether you're collecting fun TikToks, saving Instagram reels, or archiving Facebook videos, **ClipSaver** gives you full control and speed.\\n\\n---\\n\\n### 🔥 Key Features\\n- 🎬 **Multi-platform support**: TikTok, Facebook, Instagram, Twitter, and more  \\n- 🖼️ **No watermark**: Get videos in their original quality  \\n- 🚀 **Fast downloads** with minimal data usage  \\n- 📶 **Works online & offline**  \\n- 📲 **User-friendly interface** with dark mode support  \\n- 🎵 **Audio extractor**: Convert video to MP3 effortlessly  \\n- 📦 **Built-in gallery** for viewing and managing saved videos  \\n- 🚫 **Absolutely no ads**, ever  \\n\\n---\\n\\nStart saving and enjoying videos **your way** – fast, clean, and without limits – with **ClipSaver**. 🎞️📲\",\n" +
                "        \"productUrl\": \"https://play.google.com/store/apps/details?id=YOUR_PACKAGE_ID\"\n" +
                "      }\n" +
                "    ]\n" +
                "  }\n" +
                "}";
            
            // Parse and return the static data
            return parseAdvertisements(staticData);
        })
        .timeout(30, TimeUnit.SECONDS) // 30 second timeout
        .subscribeOn(Schedulers.io());
    }
    
    /**
     * Parse the JSON data and convert it to an AdvertisementModel list
     */
    private List<AdvertisementModel> parseAdvertisements(String jsonResponse) throws JSONException {
        // Starts empty and is returned even when nothing is parsed, so callers get an empty list
        // rather than null.
        List<AdvertisementModel> advertisements = new ArrayList<>();
        
        // Malformed text throws JSONException here, which travels through the callable to the
        // subscriber's error path.
        JSONObject jsonObject = new JSONObject(jsonResponse);
        
        // Only parse items if the response was successful; otherwise the list stays empty
        boolean success = jsonObject.optBoolean("success", false);
        // The false default makes a missing flag count as failure; the message field is never
        // read.
        if (success) {
            // Get the responseObject
            JSONObject responseObject = jsonObject.optJSONObject("responseObject");
            // optJSONObject returns null for a missing or non-object value instead of throwing, so
            // either case also gives an empty list.
            if (responseObject != null) {
                // Get the data array
                JSONArray dataArray = responseObject.optJSONArray("data");
                // Likewise, a missing or non-array data value gives an empty list, and an empty
                // array gives zero models.
                if (dataArray != null) {
                    // Parse each advertisement item
                    for (int i = 0; i < dataArray.length(); i++) {
                        // Unlike the opt calls, getJSONObject throws when an element is not an
                        // object, so one bad entry fails the whole fetch instead of being skipped.
                        JSONObject adObject = dataArray.getJSONObject(i);
                        AdvertisementModel ad = new AdvertisementModel();
                        
                        // A missing field becomes an empty string, and an entry is still kept when
                        // its id or title is empty.
                        ad.setIdProduct(adObject.optString("id", ""));
                        ad.setTitle(adObject.optString("title", ""));
                        ad.setImageUrl(adObject.optString("imageUrl", ""));
                        ad.setIconUrl(adObject.optString("iconUrl", ""));
                        ad.setSummary(adObject.optString("summary", ""));
                        ad.setDescription(adObject.optString("description", ""));
                        ad.setProductUrl(adObject.optString("productUrl", ""));
                        
                        // The order of the data array is kept, and entries that share an id are
                        // added as separate models.
                        advertisements.add(ad);
                    }
                }
            }
        }
        
        // Logs the parsed count at debug level, including 0 when the flag, responseObject or data
        // is missing.
        Log.d("AdvertisementService", "Parsed " + advertisements.size() + " advertisements");
        return advertisements;
    }
}
