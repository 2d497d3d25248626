package fr.norvivan.paradisislam1;

final class Audio30779$17
  implements AlbumInfoListener
{
  final Audio30779 owner;
  final AudioItem item;

  Audio30779$17(Audio30779 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }
  
  @Override
  public final void onAlbumInfo(AlbumInfo albumInfo) {
      this.owner.removeDialog(3);
      Audio30779.access$5300(this.owner);

      this.owner.trackInfoTitle = this.item.title;

      // A null albumInfo still opens dialog 2. Artist, album and year are blanked so no values
      // carry over from an earlier track.
      if (albumInfo != null)
      {
        this.owner.trackInfoArtist = albumInfo.artist;
        this.owner.trackInfoAlbum = albumInfo.album;
        this.owner.trackInfoYear = albumInfo.year;
      }
      else
      {
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio30779.access$5100(this.owner);

      this.owner.showingTrackInfo = true;
      Audio30779.access$5500(this.owner);
      // Every field is set before this call, so dialog 2 reads this item's values.
      this.owner.showDialog(2);
    }
}
