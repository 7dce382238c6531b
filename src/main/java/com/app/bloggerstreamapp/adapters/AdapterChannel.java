/*
 * Feeds a RecyclerView of match posts, native-ad rows and a loading footer, and turns each match
 * title into a card whose state follows the clock. onBindViewHolder splits a title such as "A vs B
 * | yyyy-MM-dd HH:mm" into team names and a start time, looks up logos, and shows the card as
 * upcoming, live, finished or hidden. Only live cards open the signal sheet, which parses the
 * post's HTML into Signal entries and routes a tap to a player activity, after a rewarded ad when
 * the signal asks for one. Live cards also fetch score and minute from DatafactoryAPI, and a
 * per-bind tag on the item view drops answers that arrive after the holder was recycled. Paging
 * uses the scroll listener and the loading flag: reaching the last row calls onLoadMore once, and
 * insertDataWithNativeAd clears the flag while appending the next batch.
 */
package com.app.bloggerstreamapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.activities.ActivityCategoryDetail;
import com.app.bloggerstreamapp.activities.ActivityPlayerVideo;
import com.app.bloggerstreamapp.activities.ActivityPlayerWebView;
import com.app.bloggerstreamapp.activities.ActivityPlayerYouTube;
import com.app.bloggerstreamapp.activities.ActivityWebView;
import com.app.bloggerstreamapp.activities.ActivityWebViewPlayer;
import com.app.bloggerstreamapp.activities.MainActivity;
import com.app.bloggerstreamapp.database.prefs.AdsPref;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.MatchLive;
import com.app.bloggerstreamapp.models.Post;
import com.app.bloggerstreamapp.models.Signal;
import com.app.bloggerstreamapp.models.Team;
import com.app.bloggerstreamapp.rests.DatafactoryAPI;
import com.app.bloggerstreamapp.utils.AdsManager;
import com.app.bloggerstreamapp.utils.RewardedAdManager;
import com.app.bloggerstreamapp.utils.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solodroidx.ads.nativead.NativeAdViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterChannel extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder: 0 is the
     * load-more footer (a null entry), 2 an ad row (a Post with a null title), and 1 a match card.
     */
    private final int VIEW_PROG = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_AD = 2;

    /**
     * Length of the live window, 2 × 60 × 60 × 1000 = 7,200,000 ms. A card counts as live from its
     * start time until start plus this, and stays visible as finished for five more minutes.
     */
    private final static long DURACION_EVENTO_MS = 2 * 60 * 60 * 1000L;

    /**
     * Time zone in which the date part of a title is read, so a start time means the same instant
     * whatever the device's own zone is.
     */
    private final static String MI_ZONA_HORARIA = "America/Guayaquil";

    /**
     * The list passed to the constructor is kept as is, so clear, addAll and the expiry sweep
     * change the caller's list too.
     */
    private List<Post> items;
    SharedPref sharedPref;
    AdsPref adsPref;
    AdsManager adsManager;
    private Context context;

    /**
     * True from the moment onLoadMore fires until setLoaded runs; while it is true the scroll
     * listener does not ask for another page.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    private OnItemClickListener onItemClickListener;

    /**
     * The context is cast to Activity for AdsManager, so it must be an Activity. The RecyclerView
     * needs its layout manager set before this call, because lastItemViewDetector reads it only
     * once, here.
     */
    public AdapterChannel(Context context, RecyclerView view, List<Post> items) {
        this.items = items;
        this.context = context;
        sharedPref = new SharedPref(context);
        adsPref = new AdsPref(context);
        adsManager = new AdsManager((Activity) context);
        // Only a StaggeredGridLayoutManager gets the load-more listener; any other layout manager
        // leaves paging off.
        lastItemViewDetector(view);
    }

    /**
     * Picks the layout per view type; anything other than VIEW_ITEM or VIEW_AD becomes the
     * progress footer.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_list, parent, false);
            vh = new OriginalViewHolder(v);
        } else if (viewType == VIEW_AD) {
            // Ad rows are built by AdsManager and come back as a NativeAdViewHolder, which
            // onBindViewHolder recognises by its type.
            vh = adsManager.createNativeAdViewHolder(context, parent);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    // ── RESET DE CARD ─────────────────────────────────────────────────────────
    private void resetEventCard(final OriginalViewHolder v) {
        // Returns a recycled card to a neutral look before onBindViewHolder picks a state:
        // visible, opaque, enabled, "VS" shown, and every time, score, minute and live widget
        // hidden and emptied. Without it, a holder last used for a live or finished match would
        // carry its badge, score or 0.6 alpha onto the new post.
        v.itemView.setVisibility(View.VISIBLE);
        v.itemView.setAlpha(1.0f);
        v.itemView.setEnabled(true);
        // The listener is cleared on every bind; only the live branch and plain posts set it again.
        v.itemView.setOnClickListener(null);

        ViewGroup.LayoutParams lp = v.itemView.getLayoutParams();
        if (lp != null) {
            lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Match cards take one column in a staggered grid; only footer and ad rows are set to
            // full span, at the end of onBindViewHolder.
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(false);
            }
            v.itemView.setLayoutParams(lp);
        }

        v.lytLive.setVisibility(View.GONE);
        v.lytFinished.setVisibility(View.GONE);
        v.txtVs.setVisibility(View.VISIBLE);
        v.txtVs.setText("VS");
        v.txtTime.setVisibility(View.GONE);
        v.txtTime.setText("");
        v.txtScore.setVisibility(View.GONE);
        v.txtScore.setText("");
        v.txtMinute.setVisibility(View.GONE);
        v.txtMinute.setText("");
        v.stripeLive.setVisibility(View.GONE);
        v.progressLive.setVisibility(View.GONE);
        v.progressLive.setProgress(0);
    }

    // ── LOGOS ─────────────────────────────────────────────────────────────────
    private String getLogoByTeamName(String teamName) {
        // Blank or null names return null, which the callers treat as no logo and answer with the
        // transparent placeholder.
        if (teamName == null || teamName.trim().isEmpty()) return null;
        // The shared in-memory team list is searched first, matching the trimmed name without
        // regard to case, so "real madrid " matches a team named "Real Madrid". When the list is
        // null or has no match, the lookup falls to SharedPref.getTeamLogo with the untrimmed
        // name.
        if (SharedPref.teamList != null) {
            for (Team team : SharedPref.teamList) {
                if (team.name.equalsIgnoreCase(teamName.trim())) return team.logo;
            }
        }
        return sharedPref.getTeamLogo(teamName);
    }

    // ── FECHA ─────────────────────────────────────────────────────────────────
    private Date parsearFechaPartido(String fechaTexto) {
        // Expects "yyyy-MM-dd HH:mm" read in MI_ZONA_HORARIA; any parse error returns null, and
        // the callers then treat the post as having no start time. A new SimpleDateFormat per call
        // keeps the formatter, which is not thread-safe, unshared.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone(MI_ZONA_HORARIA));
            return sdf.parse(fechaTexto);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows an instant as day/month and hour:minute in the device's own zone, so a start read in
     * MI_ZONA_HORARIA appears in local time.
     */
    private String formatearHoraUsuario(Date fecha) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(fecha);
    }

    /**
     * Counts whole minutes left before the start, split into hours and minutes: a start 95 minutes
     * away gives "Inicia en 1h 35m", 40 minutes gives "Inicia en 40m", and a start already reached
     * gives an empty string. Partial minutes are dropped, so 59 seconds left gives "Inicia en 0m".
     */
    private String obtenerCuentaRegresiva(Date fechaEvento) {
        long ahora     = System.currentTimeMillis();
        long diferencia = fechaEvento.getTime() - ahora;
        if (diferencia <= 0) return "";
        long totalMinutos = diferencia / 60000;
        long horas   = totalMinutos / 60;
        long minutos = totalMinutos % 60;
        if (horas > 0) return "Inicia en " + horas + "h " + minutos + "m";
        else           return "Inicia en " + minutos + "m";
    }

    // ── MODAL SEÑALES ─────────────────────────────────────────────────────────
    private void mostrarModalSenales(Context context, Post post) {
        // The host screen's interstitial is offered as soon as the sheet is requested, before any
        // parsing.
        mostrarInterstitial(context);

        List<Signal> listaSenales = new ArrayList<>();

        // Signals come from three kinds of tags in the post body, read in the order sources,
        // weblinks, iframes. The default name "Señal n" counts across all three kinds, so a post
        // with one unnamed source and one unnamed weblink yields "Señal 1" and "Señal 2". A
        // rewarded value of "true", in any case, marks the signal as locked.
        Document doc = Jsoup.parse(post.content);
        int contador = 1;

        // Lee tag <source> con atributo rewarded
        for (Element source : doc.select("source")) {
            String url = source.attr("src").trim();
            if (!url.isEmpty()) {
                String nombre = source.attr("name");
                if (nombre.isEmpty()) nombre = "Señal " + contador;
                boolean rewarded = source.attr("rewarded").equalsIgnoreCase("true");
                listaSenales.add(new Signal(nombre, url, "video", rewarded));
                contador++;
            }
        }

        // Lee tag <weblink> con atributo rewarded
        for (Element webLink : doc.select("weblink")) {
            // Unlike a source, a weblink carries its address as element text, not as a src
            // attribute.
            String url = webLink.text().trim();
            if (!url.isEmpty()) {
                String nombre = webLink.attr("name");
                if (nombre.isEmpty()) nombre = "Señal " + contador;
                boolean rewarded = webLink.attr("rewarded").equalsIgnoreCase("true");
                listaSenales.add(new Signal(nombre, url, "weblink", rewarded));
                contador++;
            }
        }

        // Lee tag <iframe> con atributo rewarded
        for (Element iframe : doc.select("iframe")) {
            // An iframe becomes a "youtube" signal when its src is a YouTube link, a "webplayer"
            // signal when its type attribute says so, and otherwise an "embed" signal if it has
            // any src. An iframe with no src and no webplayer type adds nothing.
            String url        = iframe.attr("src");
            String nombre     = iframe.attr("name");
            if (nombre.isEmpty()) nombre = "Señal " + contador;
            String tipoIframe = iframe.attr("type");
            boolean rewarded  = iframe.attr("rewarded").equalsIgnoreCase("true");

            if (url.contains("youtube.com/embed") || url.contains("youtu.be")) {
                String videoId = "";
                if (url.contains("embed/")) {
                    // The video id is the text after the last "embed/", up to any query, so
                    // ".../embed/abc123?autoplay=1" gives "abc123". abrirSenal passes it to
                    // ActivityPlayerYouTube as key.VIDEO_ID.
                    videoId = url.substring(url.lastIndexOf("embed/") + 6);
                    if (videoId.contains("?")) videoId = videoId.substring(0, videoId.indexOf("?"));
                }
                listaSenales.add(new Signal(nombre, videoId, "youtube", rewarded));
            } else if (tipoIframe.equalsIgnoreCase("webplayer")) {
                listaSenales.add(new Signal(nombre, url, "webplayer", rewarded));
            } else if (!url.isEmpty()) {
                listaSenales.add(new Signal(nombre, url, "embed", rewarded));
            }
            contador++;
        }

        // With no usable tag the user only gets a toast, and no sheet opens.
        if (listaSenales.isEmpty()) {
            Toast.makeText(context, "No hay señales disponibles", Toast.LENGTH_SHORT).show();
            return;
        }

        // BottomSheet con AdapterSignals
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        // Inflated with a null parent because BottomSheetDialog.setContentView attaches the view
        // later.
        View sheetView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_signals, null);
        RecyclerView recyclerSignals = sheetView.findViewById(R.id.recycler_signals);
        recyclerSignals.setLayoutManager(new LinearLayoutManager(context));

        AdapterSignals adapterSignals = new AdapterSignals(context, listaSenales);
        recyclerSignals.setAdapter(adapterSignals);

        // Click → si rewarded=true muestra anuncio bonificado antes de abrir
        adapterSignals.setOnItemClickListener((view, signal, position) -> {
            // The sheet closes before any ad or player starts, so it is not left behind the next
            // screen.
            bottomSheetDialog.dismiss();

            // A locked signal opens only from onRewardEarned; a skipped or failed ad leaves it
            // closed and shows a toast. Each tap builds a new RewardedAdManager, which again
            // relies on the context being an Activity.
            if (signal.requiresRewardedAd) {
                Log.d("REWARDED", "🎁 Señal requiere anuncio bonificado: " + signal.name);
                RewardedAdManager rewardedAdManager = new RewardedAdManager((Activity) context);
                rewardedAdManager.loadAndShowRewardedAd(new RewardedAdManager.OnRewardedAdCallback() {
                    @Override
                    public void onRewardEarned() {
                        Log.d("REWARDED", "✅ Recompensa ganada, abriendo señal");
                        abrirSenal(context, post, signal);
                    }
                    @Override
                    public void onAdSkippedOrFailed() {
                        Log.d("REWARDED", "❌ Usuario canceló, no se abre la señal");
                        Toast.makeText(context, "Debes ver el anuncio completo para acceder a esta señal", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                abrirSenal(context, post, signal);
            }
        });

        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();
    }

    // ── ABRIR SEÑAL ───────────────────────────────────────────────────────────
    private void abrirSenal(Context context, Post post, Signal signal) {
        // Maps the signal type to a player screen, and each screen reads its own extra keys, so
        // the names here must match the target activity. The types "youtube", "video" or "m3u8",
        // "weblink" and "webplayer" have their own screens; "embed" and any other type fall to
        // ActivityPlayerWebView with the URL under key.VIDEO_ID.
        Intent intent;

        if (signal.type.equals("youtube")) {
            intent = new Intent(context, ActivityPlayerYouTube.class);
            intent.putExtra("key.VIDEO_ID", signal.url);
        } else if (signal.type.equals("m3u8") || signal.type.equals("video")) {
            intent = new Intent(context, ActivityPlayerVideo.class);
            intent.putExtra("key.TITLE",     post.title);
            intent.putExtra("key.VIDEO_URL", signal.url);
        } else if (signal.type.equals("weblink")) {
            intent = new Intent(context, ActivityWebView.class);
            intent.putExtra("title", post.title);
            intent.putExtra("url",   signal.url);
        } else if (signal.type.equals("webplayer")) {
            intent = new Intent(context, ActivityWebViewPlayer.class);
            intent.putExtra("extra_url", signal.url);
        } else {
            intent = new Intent(context, ActivityPlayerWebView.class);
            intent.putExtra("key.VIDEO_ID", signal.url);
        }

        // The interstitial is requested again right after the player is started.
        context.startActivity(intent);
        mostrarInterstitial(context);
    }

    /**
     * Only MainActivity and ActivityCategoryDetail can show an interstitial; in any other context
     * nothing happens. An exception from the ad code is printed and swallowed, so it never stops a
     * signal from opening.
     */
    private void mostrarInterstitial(Context context) {
        try {
            if (context instanceof MainActivity) {
                ((MainActivity) context).showInterstitialAd();
            } else if (context instanceof ActivityCategoryDetail) {
                ((ActivityCategoryDetail) context).showInterstitialAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── BIND ──────────────────────────────────────────────────────────────────
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderRecycle, final int position) {
        // Match cards go through the full state logic below; ad rows and the footer are handled in
        // the two branches at the end.
        if (holderRecycle instanceof OriginalViewHolder) {
            Post post = items.get(position);
            final OriginalViewHolder holder = (OriginalViewHolder) holderRecycle;

            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setAlpha(1.0f);

            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp != null) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.itemView.setLayoutParams(lp);
            }

            // Position, title and System.nanoTime make the tag differ on every bind, even a rebind
            // of the same post at the same position, so a score reply can tell whether the holder
            // still shows the bind that asked for it.
            String idUnico = position + "_" + post.title + "_" + System.nanoTime();
            holder.itemView.setTag(idUnico);
            // The reset runs after the tag is set and before any state is chosen, so each branch
            // starts from the neutral card.
            resetEventCard(holder);

            String nombrePartido = post.title;
            Date   fechaPartido  = null;

            // Text before the first "|" is the match name and the text after it is the start time.
            // A title without "|", or with an unreadable date, keeps fechaPartido null; the card
            // then shows the two teams with "VS", no status and no click.
            if (post.title.contains("|")) {
                String[] partes = post.title.split("\\|");
                nombrePartido   = partes[0].trim();
                if (partes.length >= 2) fechaPartido = parsearFechaPartido(partes[1].trim());
            }

            // Splitting on "vs" is case-sensitive, and only the first two pieces are used as home
            // and away. A name without "vs" goes to the plain-post branch.
            String[] equipos = nombrePartido.split("vs");

            if (equipos.length >= 2) {
                String nombreLocal  = equipos[0].trim();
                String nombreVisita = equipos[1].trim();
                holder.txtTeamHome.setText(nombreLocal);
                holder.txtTeamAway.setText(nombreVisita);

                String urlLogoLocal  = getLogoByTeamName(nombreLocal);
                String urlLogoVisita = getLogoByTeamName(nombreVisita);

                // Logos load through the application context, so the request is not tied to this
                // screen's lifecycle, and override(200, 200) fixes the decoded size. A missing URL
                // sets the placeholder explicitly, so an image left from an earlier post on a
                // recycled holder is replaced.
                if (urlLogoLocal != null && !urlLogoLocal.isEmpty()) {
                    Glide.with(context.getApplicationContext())
                            .load(urlLogoLocal)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .placeholder(R.drawable.bg_button_transparent)
                            .error(R.drawable.bg_button_transparent)
                            .dontAnimate()
                            .override(200, 200)
                            .into(holder.imgTeamHome);
                } else {
                    holder.imgTeamHome.setImageResource(R.drawable.bg_button_transparent);
                }

                if (urlLogoVisita != null && !urlLogoVisita.isEmpty()) {
                    Glide.with(context.getApplicationContext())
                            .load(urlLogoVisita)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .placeholder(R.drawable.bg_button_transparent)
                            .error(R.drawable.bg_button_transparent)
                            .dontAnimate()
                            .override(200, 200)
                            .into(holder.imgTeamAway);
                } else {
                    holder.imgTeamAway.setImageResource(R.drawable.bg_button_transparent);
                }

                // The state comes from three instants: the start, the end two hours later, and the
                // expiry five minutes after that. With a start at 20:00, the card counts down
                // until 20:00, is live from 20:00 to 22:00 inclusive, shows as finished until
                // 22:05, and is hidden afterwards.
                if (fechaPartido != null) {
                    long ahora     = System.currentTimeMillis();
                    long inicio    = fechaPartido.getTime();
                    long fin       = inicio + DURACION_EVENTO_MS;
                    long expiracion = inicio + DURACION_EVENTO_MS + (5 * 60 * 1000L);

                    // Upcoming: the countdown fills the time text, and the card is dimmed to 0.6
                    // and disabled.
                    if (ahora < inicio) {
                        holder.lytLive.setVisibility(View.GONE);
                        holder.lytFinished.setVisibility(View.GONE);
                        holder.txtVs.setVisibility(View.VISIBLE);
                        holder.txtTime.setVisibility(View.VISIBLE);
                        holder.stripeLive.setVisibility(View.GONE);
                        holder.progressLive.setVisibility(View.GONE);
                        // The countdown is computed once per bind, so it only moves when the row
                        // is bound again.
                        holder.txtTime.setText(obtenerCuentaRegresiva(fechaPartido));
                        holder.txtScore.setVisibility(View.GONE);
                        holder.txtMinute.setVisibility(View.GONE);
                        holder.itemView.setEnabled(false);
                        holder.itemView.setAlpha(0.6f);

                    } else if (ahora >= inicio && ahora <= fin) {
                        // Live: the progress bar shows the elapsed share of the two-hour window,
                        // so 30 minutes after the start gives 30 × 60,000 × 100 / 7,200,000 = 25.
                        // This is the only branch that makes the card clickable for signals.
                        holder.lytLive.setVisibility(View.VISIBLE);
                        holder.lytFinished.setVisibility(View.GONE);
                        holder.txtVs.setVisibility(View.GONE);
                        holder.txtTime.setVisibility(View.GONE);
                        holder.stripeLive.setVisibility(View.VISIBLE);
                        holder.progressLive.setVisibility(View.VISIBLE);

                        long duracion    = fin - inicio;
                        long transcurrido = ahora - inicio;
                        int  porcentaje  = (int) ((transcurrido * 100L) / duracion);
                        holder.progressLive.setProgress(porcentaje);

                        holder.itemView.setEnabled(true);
                        holder.itemView.setAlpha(1.0f);
                        holder.itemView.setOnClickListener(v -> mostrarModalSenales(context, post));

                        // The post body may carry a datafactory element whose liga and id
                        // attributes name the match, and both must be non-empty before the score
                        // request is sent. Any parse problem is printed and ignored, so the live
                        // card still shows.
                        try {
                            Document datosInvisibles = Jsoup.parse(post.content);
                            Element  dfElemento      = datosInvisibles.selectFirst("datafactory");

                            if (dfElemento != null) {
                                String liga        = dfElemento.attr("liga");
                                String idPartido   = dfElemento.attr("id");

                                if (!liga.isEmpty() && !idPartido.isEmpty()) {
                                    Log.d("DATAFACTORY", "🔍 Llamando API - Liga: " + liga + " | ID: " + idPartido);
                                    llamarApiDataFactory(liga, idPartido, holder, idUnico);
                                }
                            } else {
                                holder.txtScore.setVisibility(View.GONE);
                                holder.txtMinute.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (ahora > fin && ahora <= expiracion) {
                        // Finished: the badge shows for the five minutes after the live window,
                        // with the card dimmed and disabled.
                        holder.lytLive.setVisibility(View.GONE);
                        holder.lytFinished.setVisibility(View.VISIBLE);
                        holder.txtVs.setVisibility(View.GONE);
                        holder.txtTime.setVisibility(View.GONE);
                        holder.stripeLive.setVisibility(View.GONE);
                        holder.progressLive.setVisibility(View.GONE);
                        holder.txtScore.setVisibility(View.GONE);
                        holder.txtMinute.setVisibility(View.GONE);
                        holder.itemView.setEnabled(false);
                        holder.itemView.setAlpha(0.6f);

                    } else {
                        // Past expiry the card is fully transparent and disabled, but it still
                        // takes its place in the list until removerEventosExpirados drops the
                        // post.
                        holder.lytLive.setVisibility(View.GONE);
                        holder.lytFinished.setVisibility(View.GONE);
                        holder.txtVs.setVisibility(View.GONE);
                        holder.txtTime.setVisibility(View.GONE);
                        holder.stripeLive.setVisibility(View.GONE);
                        holder.progressLive.setVisibility(View.GONE);
                        holder.txtScore.setVisibility(View.GONE);
                        holder.txtMinute.setVisibility(View.GONE);
                        holder.itemView.setEnabled(false);
                        holder.itemView.setAlpha(0f);
                        holder.itemView.setOnClickListener(null);
                    }

                    // Makes sure only a live card keeps a click listener, whatever the branch
                    // above set.
                    if (ahora < inicio || ahora > fin) {
                        holder.itemView.setOnClickListener(null);
                    }
                }

            } else {
                // Plain posts (no "vs" in the name) show the whole title and how long ago they
                // were published, with every match widget hidden.
                holder.txtTeamHome.setText(post.title);
                holder.txtTeamAway.setText("");
                holder.txtVs.setVisibility(View.GONE);
                holder.txtTime.setVisibility(View.VISIBLE);
                holder.txtTime.setText(Tools.getTimeAgo(post.published));
                holder.lytLive.setVisibility(View.GONE);
                holder.lytFinished.setVisibility(View.GONE);
                holder.txtScore.setVisibility(View.GONE);
                holder.txtMinute.setVisibility(View.GONE);
                holder.stripeLive.setVisibility(View.GONE);
                holder.progressLive.setVisibility(View.GONE);
                // A plain post opens through the item listener that the screen set.
                holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(v, post, position));
            }

        } else if (holderRecycle instanceof NativeAdViewHolder) {
            // The ad's content is bound by AdsManager.
            adsManager.bindNativeAdViewHolder(context, (NativeAdViewHolder) holderRecycle);
        } else {
            ((ProgressViewHolder) holderRecycle).progressBar.setIndeterminate(true);
        }

        // Footer and ad rows stretch across every column of a staggered grid.
        if (getItemViewType(position) == VIEW_PROG || getItemViewType(position) == VIEW_AD) {
            ViewGroup.LayoutParams lp = holderRecycle.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        }
    }

    // ── LISTENERS ─────────────────────────────────────────────────────────────
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        // Must be set before a plain post is tapped, because the click lambda of plain posts calls
        // this listener.
        this.onItemClickListener = mItemClickListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * setLoaded re-arms paging, and insertDataWithNativeAd calls it for each new batch; setLoading
     * lets the screen block paging while it loads on its own.
     */
    public void setLoaded() { loading = false; }
    public void setLoading()  { loading = true; }

    public void resetListData() {
        // Empties the shared list and redraws the whole RecyclerView.
        this.items.clear();
        notifyDataSetChanged();
    }

    public void removerEventosExpirados() {
        // Drops only posts whose title has a readable start time and whose expiry (start plus two
        // hours plus five minutes) has passed. Null entries, ad rows, posts without "|" and
        // unreadable dates are all kept, so footers and ads survive the sweep.
        long ahora = System.currentTimeMillis();
        List<Post> aMantener = new ArrayList<>();

        for (Post post : items) {
            if (post == null || post.title == null) { aMantener.add(post); continue; }

            if (post.title.contains("|")) {
                String[] partes = post.title.split("\\|");
                if (partes.length >= 2) {
                    Date fecha = parsearFechaPartido(partes[1].trim());
                    if (fecha != null) {
                        long expiracion = fecha.getTime() + DURACION_EVENTO_MS + (5 * 60 * 1000L);
                        if (ahora <= expiracion) aMantener.add(post);
                    } else {
                        aMantener.add(post);
                    }
                } else {
                    aMantener.add(post);
                }
            } else {
                aMantener.add(post);
            }
        }

        // The adapter is notified only when something was removed, so a sweep that removes nothing
        // causes no redraw.
        if (aMantener.size() != items.size()) {
            Log.d("ADAPTER", "🗑️ Removidos " + (items.size() - aMantener.size()) + " eventos expirados");
            items.clear();
            items.addAll(aMantener);
            notifyDataSetChanged();
        }
    }

    // ── NATIVE ADS ────────────────────────────────────────────────────────────
    public void insertDataWithNativeAd(List<Post> itemsToInsert) {
        // Paging is re-armed first; the batch is then appended with ad rows mixed in, and
        // notifyDataSetChanged redraws the whole list.
        setLoaded();
        items.addAll(withNativeAdRows(sharedPref, adsPref, itemsToInsert));
        notifyDataSetChanged();
    }

    /** The batch as the list shows it: while native list ads are on, an ad row (a Post with a null
     * title) follows every Nth post. AdapterFavorite mixes in its ads the same way. */
    static List<Post> withNativeAdRows(SharedPref sharedPref, AdsPref adsPref, List<Post> itemsToInsert) {
        // Ads are mixed in only when ads are on and native ads are enabled for the channel list.
        // The interval depends on the view type from SharedPref: 0 uses the list index, 1 the
        // Grid2 index, and any other value the Grid3 one.
        if (adsPref.getAdStatus() && adsPref.getIsNativeChannelList()) {
            int totalItemsPerAd;

            if (sharedPref.getChannelViewType() == 0) {
                totalItemsPerAd = adsPref.getNativeAdIndexChannelList();
            } else if (sharedPref.getChannelViewType() == 1) {
                totalItemsPerAd = adsPref.getNativeAdIndexChannelGrid2();
            } else {
                totalItemsPerAd = adsPref.getNativeAdIndexChannelGrid3();
            }

            // An interval below 1 falls back to 2, which also keeps the modulo below from dividing
            // by zero.
            if (totalItemsPerAd < 1) totalItemsPerAd = 2;

            List<Post> newItems = new ArrayList<>();
            int counter = 0;
            // An ad row follows every Nth post of this batch, counted from the start of the batch:
            // with N = 3 and seven posts the result is P P P Ad P P P Ad P, nine rows. The count
            // restarts for each batch.
            for (Post item : itemsToInsert) {
                newItems.add(item);
                counter++;
                if (counter % totalItemsPerAd == 0) newItems.add(new Post());
            }
            return newItems;
        } else {
            // With ads off, the same list object is returned unchanged.
            return itemsToInsert;
        }
    }

    /**
     * The footer holder; its bar is set indeterminate on each bind.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the load-more footer and a Post with a null title is an ad row, so any
        // list handed to the adapter must follow the same convention.
        Post post = items.get(position);
        if (post == null) return VIEW_PROG;
        if (post.title == null) return VIEW_AD;
        return VIEW_ITEM;
    }

    private void lastItemViewDetector(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            final StaggeredGridLayoutManager layoutManager =
                    (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Each span reports its own last visible position, and the largest is taken,
                    // so [10, 11, 9] gives 11.
                    int[] lastPositions = layoutManager.findLastVisibleItemPositions(null);
                    int lastPos = getLastVisibleItem(lastPositions);
                    // Fires once when the very last row is visible and no load is pending, then
                    // sets loading so further scrolling does not call again until setLoaded. The
                    // page number is the item count divided by 12 with the remainder dropped, so
                    // 30 rows give 2; ad and footer rows count too.
                    if (!loading && lastPos == getItemCount() - 1 && onLoadMoreListener != null) {
                        int current_page = getItemCount() / 12;
                        onLoadMoreListener.onLoadMore(current_page);
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * Expects at least one span, as a StaggeredGridLayoutManager always has.
     */
    private int getLastVisibleItem(int[] lastPositions) {
        int maxPosition = lastPositions[0];
        for (int pos : lastPositions) if (maxPosition < pos) maxPosition = pos;
        return maxPosition;
    }

    /**
     * Repaints the logos of rows already on screen with whatever getLogoByTeamName resolves now,
     * without rebinding them. The work runs 300 ms later on the view's message queue.
     */
    public void recargarLogos(RecyclerView recyclerView) {
        if (recyclerView == null) return;
        recyclerView.postDelayed(() -> {
            for (int i = 0; i < items.size(); i++) {
                // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
                // only visible cards are touched, although the loop walks every list position.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                if (holder instanceof OriginalViewHolder) {
                    OriginalViewHolder vh = (OriginalViewHolder) holder;
                    Post post = items.get(i);
                    if (post != null && post.title != null) {
                        String titulo = post.title;
                        if (titulo.contains("|")) titulo = titulo.split("\\|")[0].trim();
                        String[] equipos = titulo.split("vs");
                        if (equipos.length >= 2) {
                            String nombreLocal  = equipos[0].trim();
                            String nombreVisita = equipos[1].trim();
                            String logoLocal    = getLogoByTeamName(nombreLocal);
                            String logoVisita   = getLogoByTeamName(nombreVisita);

                            // Unlike in onBindViewHolder, there is no override size, and a missing
                            // logo leaves the current image as it is.
                            if (logoLocal != null && !logoLocal.isEmpty()) {
                                Glide.with(context.getApplicationContext())
                                        .load(logoLocal)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .placeholder(R.drawable.bg_button_transparent)
                                        .error(R.drawable.bg_button_transparent)
                                        .dontAnimate()
                                        .into(vh.imgTeamHome);
                            }
                            if (logoVisita != null && !logoVisita.isEmpty()) {
                                Glide.with(context.getApplicationContext())
                                        .load(logoVisita)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .placeholder(R.drawable.bg_button_transparent)
                                        .error(R.drawable.bg_button_transparent)
                                        .dontAnimate()
                                        .into(vh.imgTeamAway);
                            }
                        }
                    }
                }
            }
        }, 300);
    }

    // ── DATAFACTORY ───────────────────────────────────────────────────────────
    private void llamarApiDataFactory(String liga, String idPartido,
                                      final OriginalViewHolder vItem, final String uniqueId) {

        // The request runs asynchronously through Retrofit; on Android its callbacks arrive on the
        // main thread, so the views can be changed directly.
        DatafactoryAPI.createService()
                .getMatchLive(liga, idPartido)
                .enqueue(new Callback<MatchLive>() {

                    @Override
                    public void onResponse(Call<MatchLive> call,
                                           Response<MatchLive> response) {

                        // La vista pudo reciclarse para otro elemento mientras llegaba la respuesta
                        if (!uniqueId.equals(vItem.itemView.getTag())) return;

                        // A failed or empty response and a network failure only log; the score and
                        // minute stay hidden, as the reset left them.
                        if (response.isSuccessful() && response.body() != null) {
                            MatchLive partido = response.body();

                            int    golLocal      = partido.getHomeScore();
                            int    golVisitante  = partido.getAwayScore();
                            int    minutoActual  = partido.getCurrentMinute();
                            String estadoPartido = partido.getPeriod();

                            Log.d("DATAFACTORY", "✅ Marcador: " + golLocal + " - " + golVisitante +
                                    " | Minuto: " + minutoActual + " | Periodo: " + estadoPartido);

                            // All-zero data (minute, home score and away score) is treated as not
                            // started, and both labels stay hidden.
                            if (minutoActual <= 0 && golLocal <= 0 && golVisitante <= 0) {
                                vItem.txtScore.setVisibility(View.GONE);
                                vItem.txtScore.setText("");
                                vItem.txtMinute.setVisibility(View.GONE);
                                vItem.txtMinute.setText("");
                                return;
                            }

                            // Otherwise the score shows as "home - away", so 2 and 1 give "2 - 1".
                            // The minute shows only when it is above zero, with the period text
                            // appended when present, so minute 67 gives "67'" followed by the
                            // period.
                            vItem.txtScore.setVisibility(View.VISIBLE);
                            vItem.txtScore.setText(golLocal + " - " + golVisitante);

                            if (minutoActual > 0) {
                                vItem.txtMinute.setVisibility(View.VISIBLE);
                                String textoMinuto = minutoActual + "'";
                                if (estadoPartido != null && !estadoPartido.isEmpty()) {
                                    textoMinuto += " " + estadoPartido;
                                }
                                vItem.txtMinute.setText(textoMinuto);
                            } else {
                                vItem.txtMinute.setVisibility(View.GONE);
                                vItem.txtMinute.setText("");
                            }

                        } else {
                            Log.w("DATAFACTORY", "⚠️ Respuesta vacía o error");
                        }
                    }

                    @Override
                    public void onFailure(Call<MatchLive> call, Throwable t) {
                        Log.e("DATAFACTORY", "❌ Error: " + t.getMessage());
                    }
                });
    }

    /**
     * Holds a card's views, looked up once per inflated item_channel_list layout; resetEventCard
     * and onBindViewHolder toggle them for each post.
     */
    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTeamHome, txtTeamAway, txtTime, txtVs;
        public TextView txtScore, txtMinute;
        public ImageView imgTeamHome, imgTeamAway;
        public LinearLayout lytLive, lytFinished;
        public ProgressBar progressLive;
        public View stripeLive;

        public OriginalViewHolder(View v) {
            super(v);
            txtTeamHome   = v.findViewById(R.id.txt_team_home);
            txtTeamAway   = v.findViewById(R.id.txt_team_away);
            txtTime       = v.findViewById(R.id.txt_time);
            txtVs         = v.findViewById(R.id.txt_vs);
            txtScore      = v.findViewById(R.id.txt_score);
            txtMinute     = v.findViewById(R.id.txt_minute);
            imgTeamHome   = v.findViewById(R.id.img_team_home);
            imgTeamAway   = v.findViewById(R.id.img_team_away);
            lytLive       = v.findViewById(R.id.lyt_live);
            lytFinished   = v.findViewById(R.id.lyt_finished);
            progressLive  = v.findViewById(R.id.progress_live);
            stripeLive    = v.findViewById(R.id.stripe_live);
        }
    }

    /**
     * Called by plain-post cards only; live match cards open the signal sheet instead.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Post obj, int pos);
    }

    /**
     * currentPage is the item count divided by 12 at the moment the last row came into view.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int currentPage);
    }
}
