package com.priradex;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset path (no scheme) or a URL, with its texts and type.
 * Immutable; made by Builder.
 */
public final class AudioItem implements Parcelable {

  /** The values of the string-array Audio295839_track_types. */
  public enum Type {
    AUDIO_FILE, LIVE_STREAM;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }
  }

  /**
   * Built once and shared by every caller of empty(); every field is final.
   */
  private static final AudioItem EMPTY = new Builder().build();

  public final String uri, title, description, album, artist, year;
  public final Type type;

  private AudioItem(Builder builder) {
    uri = builder.uri;
    title = builder.title;
    description = builder.description;
    album = builder.album;
    artist = builder.artist;
    year = builder.year;
    type = builder.type;
  }

  /** A shared item that is no track: uri "", a plain audio file. */
  public static AudioItem empty() {
    return EMPTY;
  }

  /** Both items exist and name the same URI. */
  public static boolean isSameTrack(AudioItem a, AudioItem b) {
    // Only the URI counts; a null item is never the same track, not even as another null.
    return a != null && b != null && Objects.equals(a.uri, b.uri);
  }

  /**
   * The track's file name: the URI's last path segment, decoded and lower-cased, without query
   * or fragment (e.g. "http://host/Dir/Song%201.mp3?x=1" gives "song 1.mp3").
   */
  public static String normalizeName(String uri) {
    String name = uri.replaceFirst("[?#].*", "").replaceFirst("/+$", "");
    return Uri.decode(name.substring(name.lastIndexOf('/') + 1)).toLowerCase(Locale.ROOT);
  }

  /** A bundled asset: the URI has no scheme. */
  public boolean isAsset() {
    return Uri.parse(uri).getScheme() == null;
  }

  /** A file that can be downloaded to the cache: http or https, and no live stream. */
  public boolean isCacheable() {
    String scheme = Uri.parse(uri).getScheme();
    return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        && !type.isLiveStream();
  }

  public boolean hasArtist() {
    return artist != null && artist.length() > 0;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    // equals and hashCode use the same seven fields, so equal items hash alike.
    return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
        && Objects.equals(description, other.description) && Objects.equals(album, other.album)
        && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
        && type == other.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(uri, title, description, album, artist, year, type);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The parcel holds no field names: this order must match createFromParcel exactly.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    // The type goes by name and is read back with valueOf, so renaming a constant breaks reading a
    // parcel written with the old name.
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      Builder builder = new Builder();
      builder.uri = in.readString();
      builder.title = in.readString();
      builder.description = in.readString();
      builder.album = in.readString();
      builder.artist = in.readString();
      builder.year = in.readString();
      builder.type = Type.valueOf(in.readString());
      return builder.build();
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };

  /** Set the fields, then build(). The uri defaults to "" and the type to AUDIO_FILE. */
  public static class Builder {
    /**
     * uri starts as "", so an item built without setting it is no null URI.
     */
    public String uri = "", title, description, album, artist, year;
    public Type type = Type.AUDIO_FILE;

    public AudioItem build() {
      return new AudioItem(this);
    }
  }
}
