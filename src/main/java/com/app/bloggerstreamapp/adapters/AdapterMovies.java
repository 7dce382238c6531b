/*
 * Binds a list of Movie objects into RecyclerView rows inflated from item_movie, filling title,
 * year, rating, poster and a favorite star. Favorite state is not kept on the Movie. It is read
 * from and written to SharedPref by tmdbId, so the star shows what SharedPref holds when the row
 * is bound and after each tap. Row taps go to the OnMovieClickListener given at construction.
 * updateMovies swaps the whole list and redraws every row.
 */
package com.app.bloggerstreamapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.database.prefs.SharedPref;
import com.app.bloggerstreamapp.models.Movie;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.Locale;

public class AdapterMovies extends RecyclerView.Adapter<AdapterMovies.MovieViewHolder> {

    private Context context;
    private List<Movie> movies;
    private OnMovieClickListener listener;
    /**
     * One SharedPref, built from the constructor's context, serves the favorite reads and writes
     * of every row.
     */
    private SharedPref sharedPref;

    /**
     * Callback for a tap on a row's clickable layout; it receives the Movie bound at that
     * position.
     */
    public interface OnMovieClickListener {
        void onMovieClick(Movie movie);
    }

    public AdapterMovies(Context context, List<Movie> movies, OnMovieClickListener listener) {
        this.context = context;
        this.movies = movies;
        this.listener = listener;
        this.sharedPref = new SharedPref(context);
    }

    @NonNull
    @Override
    public MovieViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_movie, parent, false);
        return new MovieViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MovieViewHolder holder, int position) {
        // position indexes the current list and stays within range because getItemCount reports
        // that same list's size.
        Movie movie = movies.get(position);

        // Título
        holder.txtTitle.setText(movie.title != null ? movie.title : "Cargando...");

        // Año
        holder.txtYear.setText(movie.getYear());

        // Rating
        holder.txtRating.setText(String.format(Locale.getDefault(), "%.1f", movie.voteAverage));

        // Cargar póster con Glide + caché automático
        if (movie.getPosterUrl() != null) {
            // The overlay and spinner are shown before the load starts. They are hidden in the
            // post below, which runs on the view's message queue rather than from a Glide
            // callback.
            holder.overlay.setVisibility(View.VISIBLE);
            holder.progressPoster.setVisibility(View.VISIBLE);

            Glide.with(context)
                .load(movie.getPosterUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL) // guarda en caché
                .into(holder.imgPoster);
            holder.imgPoster.post(()->{
                holder.overlay.setVisibility(View.GONE);
                holder.progressPoster.setVisibility(View.GONE);
            });
        } else {
            // Holders are recycled, so this branch has to cancel a pending load and reset the
            // poster; otherwise the previous movie's image would show.
            Glide.with(context).clear(holder.imgPoster);
            holder.imgPoster.setImageResource(R.drawable.bg_button_transparent);
        }

        // Actualizar icono de favorito
        updateFavoriteIcon(holder, movie);

        // Click en la película
        holder.layoutMovieClick.setOnClickListener(v -> {
            // listener may be null, in which case the tap is ignored.
            if (listener != null) {
                listener.onMovieClick(movie);
            }
        });

        // Click en favorito
        holder.btnFavorite.setOnClickListener(v -> {
            // Tapping toggles the star: a tmdbId already in favorites is removed, otherwise it is
            // added. The icon is then re-read from SharedPref rather than flipped locally.
            if (sharedPref.isMovieFavorite(movie.tmdbId)) {
                sharedPref.removeMovieFavorite(movie.tmdbId);
            } else {
                sharedPref.addMovieFavorite(movie.tmdbId);
            }
            updateFavoriteIcon(holder, movie);
        });

    }

    private void updateFavoriteIcon(MovieViewHolder holder, Movie movie) {
        boolean isFavorite = sharedPref.isMovieFavorite(movie.tmdbId);
        holder.btnFavorite.setImageResource(
            isFavorite ? R.drawable.ic_star_filled : R.drawable.ic_star_border
        );
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return movies != null ? movies.size() : 0;
    }


    public void updateMovies(List<Movie> newMovies) {
        this.movies = newMovies;
        // notifyDataSetChanged rebinds every visible row, with no per-item change events.
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once per inflation, so binding does not repeat
     * findViewById.
     */
    static class MovieViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPoster;
        TextView txtTitle;
        TextView txtYear;
        TextView txtRating;
        ImageButton btnFavorite;
        LinearLayout layoutMovieClick;

        View overlay;
        ProgressBar progressPoster;
        public MovieViewHolder(View itemView) {
            super(itemView);
            imgPoster = itemView.findViewById(R.id.img_movie_poster);
            txtTitle = itemView.findViewById(R.id.txt_movie_title);
            txtYear = itemView.findViewById(R.id.txt_movie_year);
            txtRating = itemView.findViewById(R.id.txt_movie_rating);
            btnFavorite = itemView.findViewById(R.id.btn_movie_favorite);
            layoutMovieClick = itemView.findViewById(R.id.layout_movie_click);
            overlay = itemView.findViewById(R.id.view_overlay);
            progressPoster = itemView.findViewById(R.id.progress_poster);
        }
    }
}
