/*
 * FlowEntity extends FlowFile with a flag that tells files from other entries and with a path.
 * Both values are folded into the inherited describe, hashCode and equals.
 */
package com.raldanor.server.webservices;

public class FlowEntity extends FlowFile
{
    private boolean isFile;
    private String path;

    public FlowEntity() { }

    FlowEntity(final String name, final long size, final long timestamp, final String url, final boolean isFile, final String path)
    {
        super(name, size, timestamp, url);

        this.isFile = isFile;
        this.path = path;
    }

    public boolean isFile()
    {
        return this.isFile;
    }

    public void setFile(final boolean isFile)
    {
        this.isFile = isFile;
    }

    public String getPath()
    {
        return this.path;
    }

    public void setPath(final String path)
    {
        this.path = path;
    }

    @Override
    protected String describe()
    {
        return super.describe() + ", isFile=" + this.isFile + ", path=" + this.path;
    }

    @Override
    public int hashCode()
    {
        // XORs the inherited hash with the path's hash, so path must be non-null when this is
        // called.
        return super.hashCode() ^ path.hashCode();
    }

    @Override
    public boolean equals(final Object object)
    {
        // Equal only when the FlowFile part matches, the other object is also a FlowEntity, and
        // both isFile and path agree; every other case yields false.
        boolean equals = super.equals(object);
        if (equals && object instanceof FlowEntity) {
            final FlowEntity entity = (FlowEntity) object;
            equals = this.isFile == entity.isFile && this.path.equals(entity.path);
        } else {
            equals = false;
        }

        return equals;
    }
}
