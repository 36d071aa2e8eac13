/*
 * Tells LogKit's rotating file target which file to write. The first nextFile call returns the
 * base file untouched; each later call first renames the current base file to base.N and then
 * returns the base path again. The counter advances only inside getRotationNumber, so each call to
 * getRotationName also uses up a number.
 */
package com.raldanor.common.utils.log;

import java.io.File;

import org.apache.log.output.io.rotate.FileStrategy;

class RaldaNorRotatingStrategy implements FileStrategy 
{
	private static final int DEFAULT_ROTATIONS = 10;
	private int rotationNumber;
	private boolean firstTime;
	private final int maxRotations;
	private final File file;
	
	
	
	RaldaNorRotatingStrategy(final File file, int maxRotations) 
	{
		if ( file==null )
		{
			throw new IllegalArgumentException("File cannot be null");
		}
		
		this.file = file;

		// A count below 1 falls back to DEFAULT_ROTATIONS (10).
		if ( maxRotations<1 )
		{
			maxRotations = DEFAULT_ROTATIONS;
		}
		this.maxRotations = maxRotations;
		this.rotationNumber = 0;
		this.firstTime = true;
	}
	
	
	File file()
	{
		return file;
	}

	int maxRotations()
	{
		return maxRotations;
	}

	
	int currentRotationNumber()
	{
		return rotationNumber;
	}

	
	
	/**
	 * <def>nextFile</def> get next file
	 * 
	 * @return next file
	 * 
	 * @see org.apache.log.output.io.rotate.FileStrategy#nextFile()
	 */
	public File nextFile()
	{
		// The first call only hands out the file, so an existing file is not rotated at startup.
		if ( firstTime )
		{
			firstTime = false;
		}
		else
		{
			renameFile();
		}
		
		return file.getAbsoluteFile();
	}

	
	private void renameFile()
	{
		File renamedFile = new File(getRotationName());
		if ( !renamedFile.equals(file) )
		{
			// If the rename fails, nothing else happens and writing continues into the same file.
			if ( file.renameTo(renamedFile) )
			{
				if ( file.exists() && !file.delete() )
				{
					System.err.format("Unable to delete '%s'\n", file);
				}
			}
		}
	}

	String getRotationName()
	{
		String rotationName = file.getAbsolutePath();
		
		final int number = getRotationNumber();
		if ( number>0 )
		{
			rotationName = file.getAbsolutePath() + "." + number; 
		}
		
		return rotationName;
	}


	int getRotationNumber()
	{
		// The post-increment makes N cycle from 1; with maxRotations 3, successive calls give 1,
		// 2, 3, 1, 2.
		return (rotationNumber++ % maxRotations) + 1;
	}
	
}
