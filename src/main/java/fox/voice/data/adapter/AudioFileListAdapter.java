/*
 * Backs a list of audio recordings. With no tag filter it shows the files in a folder whose
 * extension matches a supported type; with a filter it shows the files the metadata store links to
 * that tag that still exist. reload lists and sorts on a background thread, then swaps in the new
 * array on the UI thread and drops a selection that is no longer listed. Rows keep either one
 * highlighted file or, in multiple-choice mode, a set of ticked files, and route taps to the
 * supplied listeners through the row's position tag. Deleting removes the photo, the metadata and
 * the file, then waits for a reload.
 */
package fox.voice.data.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fox.voice.audiorecorder.R;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.data.TagData;
import fox.voice.utils.AudioUtils;
import fox.voice.utils.ImageLoader;
import fox.voice.utils.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class AudioFileListAdapter extends BaseAdapter
{
	/**
	 * Pairs a file with the audio setting derived from it; equality and hash use only the absolute
	 * file, so contains and remove match the fresh instances built by each reload.
	 */
	public static class TypedFile
	{
		public TypedFile(File file, AudioSetting type)
		{
			super();
			this.file = file;
			this.type = type;
		}

		public File file;
		public AudioSetting type;

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// Hashes the same absolute File that equals compares, so equal entries share a hash.
			result = prime * result + ((file == null) ? 0 : file.getAbsoluteFile().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			TypedFile other = (TypedFile) obj;
			if (file == null)
			{
				if (other.file != null) return false;
			} else if (!file.getAbsoluteFile().equals(other.file.getAbsoluteFile())) return false;
			return true;
		}
	}

	/**
	 * Folder that is listed whenever no filter is set.
	 */
	private File root;
	/**
	 * Assigned only on the UI thread in doReload and null until the first publish, when getCount
	 * reports 0.
	 */
	private TypedFile[] files;
	/**
	 * Single selection used outside multiple-choice mode, compared with TypedFile.equals.
	 */
	private TypedFile selectedFile = null;
	private Activity context;
	private View.OnClickListener menuListener = null;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private boolean multipleChoiceMode = false;
	/**
	 * Ticked files in multiple-choice mode, matched by absolute path.
	 */
	private ArrayList<TypedFile> selectedItems = new ArrayList<TypedFile>();
	private View loadingIcon;
	private MetadataDAO metadataDAO;
	/**
	 * When non-null, reload lists the files tagged with it instead of the folder.
	 */
	private TagData filter;
	private ImageLoader imageLoader;

	public AudioFileListAdapter(File folder, Activity ctx, View.OnClickListener ml, AdapterView.OnItemClickListener oic, AdapterView.OnItemLongClickListener oilc, View loadIcon, ImageLoader imageLoader)
	{
		root = folder;
		context = ctx;
		menuListener = ml;
		itemClickListener = oic;
		itemLongClickListener = oilc;
		loadingIcon = loadIcon;
		metadataDAO = new MetadataDAO(ctx);
		this.imageLoader = imageLoader;
	}

	/**
	 * Passing null returns to folder listing; the old rows stay until the background reload
	 * publishes.
	 */
	public void setFilter(TagData tagData)
	{
		filter = tagData;
		reload(false);
	}

	public boolean isMultipleChoiceMode()
	{
		return multipleChoiceMode;
	}

	public void setMultipleChoiceMode(boolean multipleChoiceMode)
	{
		// Views are invalidated only on a real change of mode, while leaving the mode always
		// clears the ticks.
		boolean isDiff = this.multipleChoiceMode != multipleChoiceMode;
		this.multipleChoiceMode = multipleChoiceMode;
		if (!multipleChoiceMode)
		{
			selectedItems.clear();
		}
		if (isDiff)
		{
			notifyDataSetInvalidated();
		}
	}

	public TypedFile getSelectedFile()
	{
		return selectedFile;
	}

	public TypedFile[] getSelectedFiles()
	{
		return selectedItems.toArray(new TypedFile[0]);
	}

	/**
	 * Does nothing outside multiple-choice mode; pos indexes the currently published array.
	 */
	public void toggleIndex(int pos)
	{
		if (isMultipleChoiceMode())
		{
			if (selectedItems.contains(files[pos]))
			{
				selectedItems.remove(files[pos]);
			} else
			{
				selectedItems.add(files[pos]);
			}
			notifyDataSetChanged();
		}
	}

	public void setSelectedIndex(int pos)
	{
		// A null list or a position past the end leaves the selection unchanged.
		if (files != null && pos < files.length)
		{
			selectedFile = files[pos];
			notifyDataSetChanged();
		}
	}

	/**
	 * Matches by absolute path string and does not refresh the views; an unknown name, or any name
	 * before the first reload has published the list, leaves the old selection in place.
	 */
	public void setSelectedFileName(String fn)
	{
		if (fn != null)
		{
			if (files == null)
			{
				return;
			}
			for (TypedFile f : files)
			{
				if (f.file.getAbsolutePath().equals(fn))
				{
					selectedFile = f;
					return;
				}
			}

		} else
		{
			selectedFile = null;
		}
	}

	/**
	 * The index refers to the current array, and the reload blocks until the new listing has been
	 * built.
	 */
	public void deleteItem(int idx)
	{
		if (files != null && idx < files.length)
		{
			AudioPhotoDAO.deleteAudioImage(files[idx].file);
			metadataDAO.deleteFileMetaInfo(files[idx].file.getAbsolutePath());
			files[idx].file.delete();
			reload(true);
		}
	}

	public void deleteSeletedItems()
	{
		for (TypedFile tf : selectedItems)
		{
			AudioPhotoDAO.deleteAudioImage(tf.file);
			metadataDAO.deleteFileMetaInfo(tf.file.getAbsolutePath());
			tf.file.delete();
		}
		reload(true);
	}

	/**
	 * Posts the change to the UI thread, because doReload calls this from its background thread.
	 */
	private void setLoadingIconVisible(boolean visible)
	{
		if (visible)
		{
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					loadingIcon.setVisibility(View.VISIBLE);
				}
			});
		} else
		{
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					loadingIcon.setVisibility(View.GONE);
				}
			});
		}

	}

	/**
	 * Matches extensions case-insensitively, so "Take1.WAV" is accepted when Wav is a supported
	 * type; File.listFiles returns null if the folder cannot be read, which convertToTypedFile
	 * tolerates.
	 */
	private File[] doListFiles()
	{
		return root.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				boolean bRet = false;
				for (final AudioSetting.FileType ft: AudioSetting.SUPPORTED_FILETYPES)
				{
					if (filename.toLowerCase().endsWith("." + ft.name().toLowerCase()))
					{
						bRet = true;
						break;
					}
				}
				return bRet;
			}
		});
	}
	
	/**
	 * Takes the stored file names as paths and skips entries whose file no longer exists.
	 */
	private File[] doFilterFiles()
	{
		ArrayList<File> alRet = new ArrayList<File>();
		
		FileMetaInfo[] infos = metadataDAO.listFiles(filter.getDbId());
		for (final FileMetaInfo f : infos)
		{
			final File file = new File(f.getFileName());
			if (file.exists())
			{
				alRet.add(file);
			}
		}
		
		return alRet.toArray(new File[0]);
	}
	
	/**
	 * Drops files for which AudioUtils yields no setting, so an accepted file name can still be
	 * missing from the list.
	 */
	private ArrayList<TypedFile> convertToTypedFile(File[] list)
	{
		ArrayList<TypedFile> typedFiles = new ArrayList<TypedFile>();
		if (list != null)
		{
			for (final File f : list)
			{
				final AudioSetting as = AudioUtils.getAudioSetting(f);
				if (as != null)
				{
					typedFiles.add(new TypedFile(f, as));
				}
			}
		}
		return typedFiles;
	}
	
	/**
	 * Synchronized, so overlapping reload threads run one after another; listing and sorting stay
	 * off the UI thread and only the swap runs on it.
	 */
	private synchronized void doReload()
	{
		setLoadingIconVisible(true);
		
		File[] list = null;

		if (filter != null)
		{
			list = doFilterFiles();
		} else
		{
			list = doListFiles();
		}

		final ArrayList<TypedFile> typedFiles = convertToTypedFile(list);

		final TypedFile[] aNewFiles = typedFiles.toArray(new TypedFile[0]);
		// Uses case-sensitive String order, so "B.wav" sorts before "a.wav".
		Arrays.sort(aNewFiles, new Comparator<TypedFile>()
		{
			public int compare(TypedFile lhs, TypedFile rhs)
			{
				return lhs.file.getName().compareTo(rhs.file.getName());
			}
		});

		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				files = aNewFiles;
				// The selection survives only if a file with the same absolute path is still listed;
				// checked here so that a row the user selects meanwhile is not dropped.
				if (!typedFiles.contains(selectedFile))
				{
					selectedFile = null;
				}
				notifyDataSetChanged();
			}
		});
		
		// Both posts go to the UI thread in order, so the icon hides after the new list is
		// published.
		setLoadingIconVisible(false);
	}

	/**
	 * Every call starts its own thread; the threads list one at a time, so the last to publish has
	 * read the current filter. With sync the caller blocks until it ends, and an interrupt is only
	 * logged.
	 */
	public void reload(final boolean sync)
	{

		Thread tReload = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doReload();
			}
		});

		tReload.start();
		
		if (sync)
		{
			try
			{
				tReload.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount()
	{
		return files == null ? 0 : files.length;
	}

	@Override
	public Object getItem(int position)
	{
		return files[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Listeners are attached only when a row is first inflated; they read the position tag that
	 * getView sets each time, so recycled rows act on their current position.
	 */
	private View initView(View convertView)
	{
		View vwRet = convertView;
		if (vwRet == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			vwRet = inflater.inflate(R.layout.file_list_item, null);
			vwRet.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int nIdx = (Integer) v.getTag();
					if (isMultipleChoiceMode())
					{
						toggleIndex(nIdx);
					} else
					{
						if (itemClickListener != null)
						{
							// Passes null for the AdapterView and the position as the id, matching
							// getItemId.
							itemClickListener.onItemClick(null, v, nIdx, nIdx);
						}
					}
				}
			});

			vwRet.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					boolean bRet = false;
					// Long press is ignored in multiple-choice mode and returns false, so the
					// event is not consumed.
					if (!isMultipleChoiceMode() && itemLongClickListener != null)
					{
						int nIdx = (Integer) v.getTag();
						bRet = itemLongClickListener.onItemLongClick(null, v, nIdx,
								nIdx);
					}

					return bRet;
				}
			});
		}

		return vwRet;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vwRet = initView(convertView);
		final TypedFile tf = files[position];
		TextView tvFileName = (TextView) vwRet.findViewById(R.id.fileNameText);
		tvFileName.setText(tf.file.getName());

		// Estimates duration as bytes times 1000 over bytes per second, e.g. 882000 bytes at
		// 176400 B/s gives 5000 ms; multiplying first keeps millisecond precision.
		long lMSLength = tf.file.length() * 1000 / tf.type.getFileBytePerSecond();
		String strLength = context.getString(R.string.label_length) + " " + StringUtils.formatMSToMinuteAndSecond((int)lMSLength);
		
		String strElapsed = StringUtils.formatElapsedTime(tf.file.lastModified(), context.getResources());
		((TextView) vwRet.findViewById(R.id.settingText)).setText(strLength + ", " + strElapsed);
		
		((TextView) vwRet.findViewById(R.id.fileSizeText)).setText(StringUtils
				.formatFileSizeInKilo(tf.file.length()));
		// Every type other than Wav gets the mp3 icon.
		if (AudioSetting.FileType.Wav.equals(tf.type.fileType))
		{
			tvFileName.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.format_wave, 0, 0, 0);
		} else
		{
			tvFileName.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.format_mp3, 0, 0, 0);
		}
		
		//Add audio photo support
		final ImageView ivAudioPhoto = (ImageView)vwRet.findViewById(R.id.fileImage);
		File fiImage = AudioPhotoDAO.prepareAudioFile(tf.file);
		// Resets to the default photo first, because a recycled row may still show another file's
		// image while the loader works.
		ivAudioPhoto.setImageResource(R.drawable.default_photo);
		ivAudioPhoto.setVisibility(View.VISIBLE);
		if (fiImage != null)
		{
			imageLoader.displayImage(fiImage.getAbsolutePath(), ivAudioPhoto);
		}

		View optBtn = vwRet.findViewById(R.id.optionButton);
		optBtn.setOnClickListener(menuListener);
		// The position tag on the button lets menuListener find the row.
		optBtn.setTag(position);
		vwRet.setTag(position);
		// The background is set on every path because views are recycled: green for ticked rows,
		// orange for the single selection, transparent otherwise.
		if (isMultipleChoiceMode())
		{
			if (selectedItems.contains(tf))
			{
				vwRet.setBackgroundColor(0xFF2E8A1D);
			} else
			{
				vwRet.setBackgroundColor(0x00000000);
			}
		} else
		{
			if (tf.equals(selectedFile))
			{
				vwRet.setBackgroundColor(0xFFFF7F24);
			} else
			{
				vwRet.setBackgroundColor(0x00000000);
			}
		}
		return vwRet;
	}
}
