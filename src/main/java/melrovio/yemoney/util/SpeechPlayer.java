/*
 * Plays packaged raw audio clips one after another to read numbers and prompts aloud, chaining
 * each clip to the next through the completion listener of a single shared MediaPlayer. playIntro
 * starts the full run: a fixed clip, then each character of numberDigits as a "t"-prefixed clip,
 * then a fixed clip, then the integer part of valueDigits spoken as words, phrase 1, the words of
 * countDigits, phrase 2, and finally startVoiceInput on activity. Each playback call replaces the
 * player field, so a listener must be set right after the call that started its clip. The public
 * digit fields and enabled must be set before the run starts, since each is read only when the
 * chain reaches it.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.SadadActivity;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class SpeechPlayer {

    /**
     * Supplies the resources and package name used both to look clips up and to build their URIs.
     */
    private Context context;
    /**
     * Filled in by the constructor; appending a raw resource name gives an android.resource URI
     * that MediaPlayer can open, e.g. the prefix plus "t5" for the clip named t5.
     */
    private String resourcePrefix = "";
    /**
     * Set from outside; when it is null, phrase 2 ends the chain without calling startVoiceInput.
     */
    public SadadActivity activity;

    public SpeechPlayer(Context context) {

        this.context = context;
        resourcePrefix = "android.resource://" + context.getPackageName() + "/raw/";
    }

    /**
     * Released and replaced each time a clip is started, and left as it is when playResource
     * returns early; listeners set right after a call attach to whatever this holds then.
     */
    private MediaPlayer player;
    /**
     * Read by playDigits one character at a time; it needs at least 8 characters and at most 9 are
     * spoken.
     */
    public String numberDigits = "";
    /**
     * Spoken by speakNumber after the clip in playWamount; only the part before the first dot is
     * used.
     */
    public String valueDigits = "";
    /**
     * Spoken after phrase 1's clip, with phrase 2 following it.
     */
    public String countDigits = "";

    /**
     * Playback rate applied on API 23 and later only; 1.2f plays clips 20% faster than recorded.
     */
    private float speed = 1.2f;
    /**
     * While false, playResource plays nothing and playResourceThen returns without running its
     * callback.
     */
    public boolean enabled = false;

    /**
     * getIdentifier returns 0 when no raw resource has that name, so this tests that a clip exists
     * before it is played.
     */
    private boolean hasSound(String resource) {
        return context.getResources().getIdentifier(resource, "raw", context.getPackageName()) != 0;
    }

    /**
     * Stops and frees the current clip and clears the field. If any step throws, the remaining
     * steps are skipped and player keeps its reference.
     */
    public void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.reset();
                player.release();
                player = null;
            } catch (Exception e) {

            }
        }

    }

    /**
     * Plays the clip that follows a spoken number and picks what comes next: id 1 goes on to speak
     * countDigits with id 2, id 2 ends by asking activity for voice input, and any other id plays
     * nothing, which ends the chain.
     */
    public void playPhrase(int phraseId) {

        if (phraseId == 1) {
            playResource("paid");
            // Set after playResource so that it attaches to the player just created for this clip.
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    speakNumber(countDigits, 2);
                }
            });
        } else if (phraseId == 2) {

            playResource("yon");
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (activity != null) {
                        activity.startVoiceInput(13);
                    }
                }
            });

        }


    }

    /**
     * Starts a clip without waiting for it; callers chain by setting a listener on player
     * afterwards. Returns early, leaving player untouched, when disabled or when no raw resource
     * has this name.
     */
    public void playResource(String resource) {

        if (!enabled || !hasSound(resource)) {
            return;
        }

        String path = this.resourcePrefix + resource;


        // The old player is released before its reference is dropped, so each clip's native
        // resources are freed when the next one starts.
        if (player != null) player.release();
        player = new MediaPlayer();
        // Each step has its own try, so a failing step does not stop the later ones from being
        // tried; failures are silent.
        try {
            player.setDataSource(context, Uri.parse(path));
        } catch (Exception e) {
        }
        try {
            player.prepare();
        } catch (Exception e) {
        }
        try {
            // PlaybackParams exist from API 23 (M); older devices play at normal speed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
            }
            player.start();
        } catch (Exception e) {
        }

    }

    /**
     * Turns the integer part of a number into words, keeps those that have a clip, plays them in
     * order and then hands off to playPhrase with phraseId. Returns without playing anything,
     * phrase included, when the integer part fails AppHelper.isDigits or no word has a clip.
     */
    public void speakNumber(String numberToSpeech, final int phraseId) {

        // The dot is escaped because split takes a regex; "1500.75" gives "1500", and the fraction
        // is never spoken.
        String valueParts[] = numberToSpeech.split("\\.");
        String value = valueParts[0];

        if (!AppHelper.isDigits(value)) {
            return;
        }

        String words = NumberWords.toArabicWords(Long.parseLong(value));

        // The words are split on single spaces, so a teen such as "ثلاثة عشر" arrives as two
        // tokens and must be joined again below.
        final String[] parts = words.split(" ");
        // These tokens are joined with the next kept token whatever it is, unlike teenUnits, which
        // are joined only when the raw next token is "عشر".
        final String[] toMerge = {"احدى", "اثنى"};
        final String[] teenUnits = {"ثلاثة", "اربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة"};

        final ArrayList<String> toSpeech = new ArrayList<String>();

        // isMerge holds a first teen token until the next kept token arrives; i counts every
        // token, skipped ones included, so parts[i + 1] is the raw next token.
        boolean isMerge = false;
        int i = -1;
        String mergedWord = "";
        for (final String part : parts) {
            i += 1;
            if (part.equals("")) continue;
            // Drops one-character tokens except the conjunction "و", which toCode maps to wa.
            if (part.length() < 2 && !part.trim().equals("و")) continue;

            // The joined pair is added without a hasSound check; e.g. "ثلاثة" then "عشر" become
            // "ثلاثة عشر", which toCode maps to t13.
            if (isMerge) {
                toSpeech.add(mergedWord.trim() + " " + part.trim());
                isMerge = false;
                continue;
            }

            // the teens are spoken as one word together with the following "عشر"
            if (Arrays.asList(toMerge).contains(part) || (Arrays.asList(teenUnits).contains(part) && i + 1 < parts.length && parts[i + 1].equals("عشر"))) {

                mergedWord = part;
                isMerge = true;
                continue;

            } else if (hasSound(toCode(part.trim()))) {

                // Words that toCode does not map, or whose clip is missing, are dropped without
                // notice.
                toSpeech.add(part.trim());

            }
        }

        // With no playable words the chain stops here and playPhrase is not reached.
        if (toSpeech.size() <= 0) {
            return;
        }

        final int wordCount = toSpeech.size();

        // Captured by the listeners below, which run after this method has returned.
        final ArrayList<String> finalToSpeech = toSpeech;
        // Plays the first word; each nested listener plays the next index, up to index 7, and
        // calls playPhrase as soon as the words run out. For three words: indexes 0, 1 and 2 play,
        // then wordCount > 3 fails and playPhrase runs.
        this.playResource(toCode(toSpeech.get(0)));


        this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                if (wordCount > 1) {

                    playResource(toCode(finalToSpeech.get(1)));
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            if (wordCount > 2) {

                                playResource(toCode(finalToSpeech.get(2)));
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {

                                        if (wordCount > 3) {

                                            playResource(toCode(finalToSpeech.get(3)));
                                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                @Override
                                                public void onCompletion(MediaPlayer mediaPlayer) {

                                                    if (wordCount > 4) {

                                                        playResource(toCode(finalToSpeech.get(4)));
                                                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                            @Override
                                                            public void onCompletion(MediaPlayer mediaPlayer) {

                                                                if (wordCount > 5) {

                                                                    playResource(toCode(finalToSpeech.get(5)));
                                                                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                        @Override
                                                                        public void onCompletion(MediaPlayer mediaPlayer) {

                                                                            if (wordCount > 6) {

                                                                                playResource(toCode(finalToSpeech.get(6)));
                                                                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                                    @Override
                                                                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                                                                        if (wordCount > 7) {

                                                                                            playResource(toCode(finalToSpeech.get(7)));
                                                                                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                                                @Override
                                                                                                public void onCompletion(MediaPlayer mediaPlayer) {
                                                                                                    // From the ninth word on, speakFrom continues the
                                                                                                    // same pattern recursively.
                                                                                                    speakFrom(finalToSpeech, 8, phraseId);
                                                                                                }
                                                                                            });
                                                                                        } else {
                                                                                            playPhrase(phraseId);
                                                                                        }
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                playPhrase(phraseId);
                                                                            }
                                                                        }
                                                                    });

                                                                } else {
                                                                    playPhrase(phraseId);

                                                                }

                                                            }
                                                        });

                                                    } else {
                                                        playPhrase(phraseId);

                                                    }

                                                }
                                            });

                                        } else {
                                            playPhrase(phraseId);

                                        }

                                    }
                                });

                            } else {
                                playPhrase(phraseId);

                            }


                        }
                    });
                } else {
                    playPhrase(phraseId);

                }
            }
        });


    }

    // speaks the words from index on, one after another, then the phrase
    private void speakFrom(final ArrayList<String> words, final int index, final int phraseId) {
        // An index past the end, such as 8 when exactly 8 words exist, ends the words and plays
        // the phrase.
        if (index >= words.size()) {
            playPhrase(phraseId);
            return;
        }
        playResource(toCode(words.get(index)));
        // Each clip's listener schedules the next index, so the words play strictly one after
        // another.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                speakFrom(words, index + 1, phraseId);
            }
        });
    }

    /**
     * Like playResource, but runs callback once the clip finishes. When no clip has that name,
     * callback runs at once; when disabled, it never runs.
     */
    public void playResourceThen(String resource, final Callable<Void> callback) {

        if (!enabled) {
            return;
        }
        if (!hasSound(resource)) {
            // no recording for this prompt: go straight on to what follows it
            try {
                // Exceptions thrown by the callback are swallowed here and in the listener below.
                if (callback != null) callback.call();
            } catch (Exception e) {
            }
            return;
        }

        String path = this.resourcePrefix + resource;


        if (player != null) player.release();
        player = new MediaPlayer();
        try {
            player.setDataSource(context, Uri.parse(path));
        } catch (Exception e) {
        }
        try {
            player.prepare();
        } catch (Exception e) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
            }
            player.start();
        } catch (Exception e) {
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (callback != null) {
                    try {
                        callback.call();
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

    /**
     * Maps a word as used in speakNumber to the raw resource name of its clip, or "" when none is
     * listed; matching is exact, so any other spelling falls through. E.g. "خمسين" gives t50 and
     * "مائتين" gives t200.
     */
    public String toCode(String word) {
        if (word.equals("و")) {
            return "wa";
        }


        if (word.equals("عشرة")) {
            return "t10";
        }
        if (word.equals("عشرين")) {
            return "t20";
        }
        if (word.equals("ثلاثين")) {
            return "t30";
        }
        if (word.equals("اربعين")) {
            return "t40";
        }
        if (word.equals("خمسين")) {
            return "t50";
        }
        if (word.equals("ستين")) {
            return "t60";
        }
        if (word.equals("سبعون")) {
            return "t70";
        }
        if (word.equals("ثمانون")) {
            return "t80";
        }
        if (word.equals("تسعين")) {
            return "t90";
        }

// 1-9
        if (word.equals("واحد")) {
            return "t1";
        }
        if (word.equals("اثنين")) {
            return "t2";
        }
        if (word.equals("ثلاثة")) {
            return "t3";
        }
        if (word.equals("اربعة")) {
            return "t4";
        }
        if (word.equals("خمسة")) {
            return "t5";
        }
        if (word.equals("ستة")) {
            return "t6";
        }
        if (word.equals("سبعة")) {
            return "t7";
        }
        if (word.equals("ثمانية")) {
            return "t8";
        }
        if (word.equals("تسعة")) {
            return "t9";
        }
        if (word.equals("عشرة")) {
            return "t10";
        }
        // Two-word teens reach here only as pairs joined in speakNumber.
        if (word.equals("احدى عشر")) {
            return "t11";
        }
        if (word.equals("اثنى عشر")) {
            return "t12";
        }
        if (word.equals("ثلاثة عشر")) {
            return "t13";
        }
        if (word.equals("اربعة عشر")) {
            return "t14";
        }
        if (word.equals("خمسة عشر")) {
            return "t15";
        }
        if (word.equals("ستة عشر")) {
            return "t16";
        }
        if (word.equals("سبعة عشر")) {
            return "t17";
        }
        if (word.equals("ثمانية عشر")) {
            return "t18";
        }
        if (word.equals("تسعة عشر")) {
            return "t19";
        }

        if (word.equals("مائة")) {
            return "t100";
        }
        if (word.equals("مائتين")) {
            return "t200";
        }
        if (word.equals("صفر")) {
            return "t0";
        }
        if (word.equals("ألف")) {
            return "t1000";
        }
        if (word.equals("الفين")) {
            return "t2000";
        }

        return "";
    }

    /**
     * Entry point of the full run: a fixed clip, then playDigits once it finishes.
     */
    public void playIntro() {
        this.playResource("saytam");

        if (!enabled) {
            return;
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playDigits();
            }
        });
    }

    /**
     * Plays a fixed clip, then speaks valueDigits with phrase id 1, which leads on to countDigits.
     */
    public void playWamount() {
        playResource("wamt");
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                speakNumber(valueDigits, 1);
            }
        });
    }

    /**
     * Reads numberDigits aloud one character at a time, each as the clip "t" plus that character,
     * then moves on to playWamount.
     */
    public void playDigits() {

        final char[] digits = numberDigits.toCharArray();

        // Fewer than 8 characters stops the whole chain here; with "12345678" all 8 are spoken,
        // with "123456789" the ninth too, and characters after the ninth are never spoken.
        if (digits.length < 8) {
            return;
        }

        // "t" plus a digit character such as '7' gives t7, the same names toCode uses for single
        // numbers.
        this.playResource("t" + String.valueOf(digits[0]));

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                String digit = String.valueOf(digits[1]);
                playResource("t" + digit);

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        String digit = String.valueOf(digits[2]);
                        playResource("t" + digit);

                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                String digit = String.valueOf(digits[3]);
                                playResource("t" + digit);

                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        String digit = String.valueOf(digits[4]);
                                        playResource("t" + digit);

                                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mediaPlayer) {
                                                String digit = String.valueOf(digits[5]);
                                                playResource("t" + digit);

                                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                                        String digit = String.valueOf(digits[6]);
                                                        playResource("t" + digit);

                                                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                            @Override
                                                            public void onCompletion(MediaPlayer mediaPlayer) {
                                                                String digit = String.valueOf(digits[7]);
                                                                playResource("t" + digit);

                                                                // Only a ninth character gets its own step; either
                                                                // branch then moves on to playWamount.
                                                                if (digits.length > 8) {
                                                                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                        @Override
                                                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                                                            String digit = String.valueOf(digits[8]);
                                                                            playResource("t" + digit);

                                                                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                                @Override
                                                                                public void onCompletion(MediaPlayer mediaPlayer) {
                                                                                    playWamount();
                                                                                }
                                                                            });

                                                                        }
                                                                    });
                                                                } else {

                                                                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                        @Override
                                                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                                                            playWamount();
                                                                        }
                                                                    });

                                                                }


                                                            }
                                                        });

                                                    }
                                                });

                                            }
                                        });

                                    }
                                });
                            }
                        });
                    }
                });

            }
        });

    }
}
