/*
 * Clusters feature vectors with the leader-follower scheme. The constructor rescales every feature
 * to its observed range and widens the distance threshold. initialize seeds clusters from randomly
 * drawn instances, and cluster assigns each remaining instance to its nearest cluster mean or
 * opens a new cluster. The shared seenFvIdxSet makes sampling draw each instance once per run, so
 * initialize must precede cluster and the set must be cleared between runs, as bootstrapCluster
 * does. bootstrapCluster keeps every run in cgList and merges them with findStableClusters into
 * groups of instances that land together in a majority of runs.
 */
package com.quanetor.mllib.unsupervised;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.data.Range;

import commonlib.Assertion;

import gnu.trove.TIntArrayList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * An implementation of the stochastic clustering algorithm 'Leader
 * Follower'. Optionally several clustering runs can be combined into a
 * set of stable clusters.
 * 
 */
public class LeaderFollower
{
    /**
     * Fraction by which each new member pulls a cluster mean toward itself in addMember2Cluster.
     */
    protected double learningRate = 0.01;
    /**
     * Default per-feature threshold, kept when the constructor receives a non-positive one; the
     * constructor widens it afterwards.
     */
    protected double threshold = 0.05;
    /**
     * Share of instances used as initial seeds; initialize applies a floor of 10.
     */
    protected double initClusterFrac = 0.01; /* 1% */
    protected Random rnd;
    /**
     * Indices already drawn in the current run; sampleWithoutReplacement reads and fills it, and
     * it must be cleared before a new run starts.
     */
    protected Set<Integer> seenFvIdxSet = new HashSet<Integer>();
    /**
     * The group being built. After bootstrapCluster it is replaced by the stable group, and every
     * output method reads this field.
     */
    protected ClusterGroup cg;
    /**
     * One group per bootstrap run, used as the input to findStableClusters.
     */
    protected List<ClusterGroup> cgList = new ArrayList<ClusterGroup>(20);
    protected List<FeatureVector> fvList;
    protected Range featureIdxRange;
    
    /**
     * The delegated constructor receives a null group, so a group with id 1 is created here.
     */
    public LeaderFollower( List<FeatureVector> fvList, double newThreshold )
    {
        this( fvList, new Random(), null, newThreshold );
        cg = new ClusterGroup( 1, this );
    }
    
    public LeaderFollower( List<FeatureVector> fvList, Random rnd, ClusterGroup cg, double newThreshold )
    {
        this.fvList = fvList;
        this.rnd = rnd;
        this.featureIdxRange = findFeatureIndexRange();
        this.cg = cg;
        
        // Dense arrays are sized by the highest feature index found across all vectors.
        int len = (int)featureIdxRange.getHigh();
        
        // normalize the input data between 0.0..1.0
        double[] low = new double[len];
        double[] high = new double[len];
        boolean first = true;
        // A non-positive argument keeps the 0.05 default.
        if ( newThreshold > 0 )
            threshold = newThreshold;
        
        // Largest number of stored entries in any single vector; this is the n used to widen the
        // threshold.
        int maxNumFeatures = Integer.MIN_VALUE;
        // find the min and max values for every feature
        for( FeatureVector fv: fvList )
        {
            if ( maxNumFeatures < fv.getSparseVector().size() )
                maxNumFeatures = fv.getSparseVector().size();
            float[] v = fv.getSparseVector().toFullVector( len );
            // The first vector seeds both bounds, so no sentinel values are needed.
            if ( first )
            {
                for( int i=0; i<len; i++ )
                {
                    low[i] = v[i];
                    high[i] = v[i];
                }
                first = false;
            }
            else
            { 
                for( int i=0; i<len; i++ )
                {
                    if ( v[i] < low[i] )
                        low[i] = v[i];
                    
                    if ( v[i] > high[i] )
                        high[i] = v[i];
                }
            }
        }
        // scale them
        for( FeatureVector fv: fvList )
        {
            // Every vector is rescaled in place with the shared per-feature bounds, so distances
            // compare features on a common range. Callers that need the raw values must reload the
            // data.
            fv.getSparseVector().scale( low, high );
        }

        // Leader Follower uses Euclidean distances for finding new clusters.
        // Therefore the threshold value entered by the user is multiplied by the sqrt of 
        // the number of features. This is because the max Euclidean distance between two 
        // instances that have n features is sqrt( n )
        threshold *= Math.sqrt( maxNumFeatures );
        // With the default 0.05 and vectors of up to 100 entries, the effective threshold becomes
        // 0.05 * 10 = 0.5.
        System.out.println( "threshold:" + threshold + " # of effective features:" + maxNumFeatures );
    }

    /**
     * Seeds max(10, 1% of N) clusters, each from a distinct randomly drawn instance: 2500
     * instances give 25 seeds and 300 give 10. The drawn instances are marked as seen, so cluster
     * does not revisit them. With fewer than 10 instances, sampling returns null and the assertion
     * below is given false.
     */
    public void initialize()
    {
        // (C1, . . . ,CC) ← DisjointInstances(x1, . . . , xN)
        
        // determine the number of clusters that are seeded from the data instances
        int Cinit = Math.max( 10, (int)(fvList.size() * initClusterFrac) );
        
        // C ← FormClusters(C1, . . . ,CC)
        for( int i=0; i<Cinit; i++ )
        {
            FVInfo fvi = sampleWithoutReplacement();
            Assertion.assertIt( fvi != null );
            cg.addCluster( fvi );
        }
    }
    
    /**
     * Instances arrive in random order, so cluster shapes depend on the Random in use. The printed
     * smallest and largest nearest-cluster distances show where the scaled threshold falls and
     * help when choosing -t.
     */
    public void cluster()
    {
        // while data points remain do
        //   get next point xj
        //   for all representatives mi do
        //     compute the distances d(xj,mi)
        //   end-for
        //   lq ← arg min i {d(xj,mi)}
        //
        //   if d (xj,mq) ≤ θ
        //     add xj to the cluster and update its representative mq
        //   else
        //     add a new node with representative position xj
        // end-while
        
        System.out.println();
        double minDistance = Double.POSITIVE_INFINITY;
        double maxDistance = Double.NEGATIVE_INFINITY;
        int numIter = 0;

        for(;;)
        {
            FVInfo fvi = sampleWithoutReplacement();
            if ( fvi == null )
                break;
            // Relies on initialize having added clusters; with an empty group, findNearestCluster
            // would return null.
            ClusterInfo minCI = findNearestCluster( fvi );
            if ( minCI.distance < minDistance )
                minDistance = minCI.distance;
            
            if ( minCI.distance > maxDistance )
                maxDistance = minCI.distance;
            
            if ( minCI.distance <= threshold )
                cg.addMember2Cluster( fvi, minCI );
            else
                cg.addCluster( fvi );
            
            // every 500 additions announce the progress
            if ( ++numIter % 500 == 0 )
                System.out.print( "." );
        }
        System.out.println();
        System.out.println( "minDistance:" + minDistance + " maxDistance:" + maxDistance );
    }
    
    /**
     * Each trial clears the seen set and starts a fresh group numbered by the trial, with a new
     * Random. It then seeds and clusters all instances, so runs differ only in sampling order. The
     * result replaces cg with clusters whose members share a cluster in a majority of trials, for
     * example 3 of 5 or 4 of 6.
     */
    public void bootstrapCluster( int noTrials )
    {
        for( int i=0; i<noTrials; i++ )
        {
            // reset some stuff
            seenFvIdxSet.clear();
            cg = new ClusterGroup( i, this );
            cgList.add( cg );
            rnd = new Random();
            initialize();
            cluster();
            System.out.println( "finished " + (i+1) + ". clustering run." );
        }
        cg = findStableClusters( noTrials/2 + 1 );
    }
    
    /**
     * Scans every cluster and keeps the one with the smallest distance, passing findDistance the
     * square of the best distance so far. The winning distance is written into that ClusterInfo's
     * distance field, which cluster then reads. Ties keep the earlier cluster because the
     * comparison is strict.
     */
    protected ClusterInfo findNearestCluster( FVInfo fvi )
    {
        double minDist = Double.POSITIVE_INFINITY;
        ClusterInfo theCI = null;
        
        double minDistSquared = Double.POSITIVE_INFINITY;
        for( ClusterInfo ci : cg.getCiList() )
        {
            double dist = ci.findDistance( fvi, minDistSquared );
            if ( minDist > dist )
            {
                minDist = dist;
                minDistSquared = minDist * minDist;
                theCI = ci;
                theCI.distance = minDist;
            }
        }
        
        return theCI;
    }

    protected void reset()
    {
        seenFvIdxSet.clear();
    }
    
    /**
     * Rejection sampling: draws random indices until it finds one not yet seen, records it, and
     * returns that vector paired with its index. It returns null once every index has been drawn,
     * which ends cluster; draws take longer as the set fills.
     */
    protected FVInfo sampleWithoutReplacement()
    {
        if ( seenFvIdxSet.size() == fvList.size() )
            return null;
        
        int idx = -1;
        Integer idxWrapper;
        do
        {
            idx = rnd.nextInt( fvList.size() );
            idxWrapper = new Integer( idx );
        }
        while( seenFvIdxSet.contains( idxWrapper ) );
        seenFvIdxSet.add( idxWrapper );
        
        return new FVInfo( fvList.get( idx ), idx );
    }

    /**
     * Finds the smallest and largest stored feature index over all vectors; within this class only
     * the high end is read, to size dense arrays.
     */
    protected Range findFeatureIndexRange()
    {
        int minIdx = Integer.MAX_VALUE;
        int maxIdx = Integer.MIN_VALUE;
        for( FeatureVector fv: fvList )
        {
            int low = fv.getSparseVector().getMinIndex();
            int high = fv.getSparseVector().getMaxIndex();
            if ( minIdx > low )
                minIdx = low;
            
            if ( maxIdx < high )
                maxIdx = high;
        }
        
        return new Range( minIdx, maxIdx );
    }
    
    public void serialize( ClusterGroup clusterGroup, String filename ) throws IOException
    {
        Utils.saveObject( clusterGroup, filename );
    }
    
    public ClusterGroup deserialize( String filename )
    {
        ClusterGroup clusterGroup = (ClusterGroup)Utils.loadObject( filename );
        // the transient fields are set again
        clusterGroup.owner = this;
        // Field initializers do not run when a Serializable object is read back, so without this
        // the map would be null.
        clusterGroup.invIdxMap = new HashMap<Integer, ClusterInfo>();
        clusterGroup.prepInvertedIndex();
        return clusterGroup;
    }
    
    /**
     * Writes cg as it stands. After bootstrapCluster that is the stable group, and after
     * showResults it no longer holds singleton clusters.
     */
    public void serializeClusters( String filename ) throws IOException
    {
        // for all the clusters find the prototypical ones
        for( ClusterInfo ci : cg.getCiList() )
            ci.selectPrototype( fvList );
        
        // serialize to disk
        Utils.saveObject( cg, filename );
    }

    /**
     * Prototypes are chosen from the scaled in-memory vectors, while origFVList supplies the rows
     * that are written, so the output can carry unscaled values.
     */
    public void saveClusters( String filename, List<FeatureVector> origFVList ) throws IOException
    {
        // for all the clusters find the prototypical ones
        for( ClusterInfo ci : cg.getCiList() )
            ci.selectPrototype( fvList );
        
        // write the clustered data to disk
        ClusteredDataWriter.save( origFVList, cg.getCiList(), filename );
    }

    /**
     * Removes single-member clusters from cg permanently before printing, so later saves and
     * exports see only the remaining clusters.
     */
    public void showResults()
    {
        System.out.println( "Results\n--------------" );
        // strip out the single member clusters
        int numNonClustered = cg.stripSingleMemberClusters();
        
        // dump the contents of the remaining non-singleton clusters
        System.out.println( cg );
        
        // show the results
        int totInClusters = 0;
        for( ClusterInfo ci : cg.getCiList() )
            totInClusters += ci.getN();
        // Recomputed from member totals rather than taken from the strip count, so it also counts
        // instances that the stable grouping placed in no cluster.
        numNonClustered =  fvList.size() - totInClusters;
        System.out.println( "# of clusters: " + cg.getCiList().size() );
        System.out.println( "# of clustered: " + totInClusters );
        System.out.println( "# of non clustered: " + numNonClustered );
    }
    
    public void exportAsRFrame( String frameFile ) throws IOException
    {
        cg.exportAsRFrame( frameFile );
    }
    
    /**
     * Builds, for each instance, a map from run id to the cluster it joined, then groups greedily.
     * The first remaining instance becomes the pivot. Every remaining instance that shares its
     * cluster in at least minCooccurInCGs runs joins a new stable cluster seeded by the pivot, and
     * matched instances leave the pool. A pivot with no match ends up in no cluster. Returns null
     * if no runs were recorded.
     */
    public ClusterGroup findStableClusters( int minCooccurInCGs )
    {
        if ( cgList.isEmpty() )
            return null;
        List<MemberStats> msList = new ArrayList<MemberStats>();
        int maxNoClusters = -1;
        // prepare the inverted indexes
        for( ClusterGroup cg : cgList )
        {
            // Groups built by cluster still have an empty index, so it is filled here once per
            // group.
            if ( cg.invIdxMap.isEmpty() )
                cg.prepInvertedIndex();
            if ( cg.ciList.size() > maxNoClusters )
                maxNoClusters = cg.ciList.size();
        }
        
        for( int i=0; i<fvList.size(); i++ )
        {
            MemberStats ms = null;
            for( ClusterGroup cg : cgList )
            {
                // Returns null when no indexed cluster lists this instance.
                ClusterInfo ci = cg.getCluster( i );
                if ( ci != null )
                {
                    if ( ms == null )
                        msList.add( ( ms = new MemberStats( i ) ) );
                    // Keyed by run id with the cluster id as the value, so numCommonClusters
                    // compares the two instances run by run.
                    ms.put( cg.id, ci.id );
                }
            }
        }
        
        List<MemberStats> remList = new ArrayList<MemberStats>( msList );
        MemberStats pivot = remList.remove( 0 );
        ClusterGroup stableCG = new ClusterGroup( 0, this );
        while( ! remList.isEmpty() )
        {
            ClusterInfo ci = null;
            Iterator<MemberStats> it = remList.iterator();
            while( it.hasNext() )
            {
                MemberStats ms = it.next();
                
                // A pivot with {0:3, 1:5, 2:1} and a member with {0:3, 1:2, 2:1} share clusters in
                // runs 0 and 2, giving a count of 2, which is below the 3 needed for five trials.
                int count = pivot.numCommonClusters( ms );
                if ( count >= minCooccurInCGs )
                {
                    if ( ci == null )
                        ci = stableCG.addCluster( new FVInfo( fvList.get( pivot.fvIdx ), pivot.fvIdx ) );
                    // Adds the member to the stable cluster and moves its mean toward the member
                    // by the learning rate.
                    cg.addMember2Cluster( 
                        new FVInfo( fvList.get( ms.fvIdx ), ms.fvIdx ),
                        ci
                        );
                    it.remove();
                }
            }
            // The next unmatched instance becomes the pivot; matched ones were already removed by
            // the iterator.
            if ( ! remList.isEmpty() )
                pivot = remList.remove( 0 );
        }
        
        return stableCG;
    }
    
    /**
     * Per-instance record of cluster membership across runs, compared pairwise in
     * findStableClusters.
     */
    public static class MemberStats
    {
        int fvIdx;
        Map<Integer,Integer> cluster2CGMap;

        public MemberStats( int fvIdx )
        {
            this.fvIdx = fvIdx;
        }
        
        /**
         * The map is created on first use, so an instance that was never put compares as sharing
         * no runs.
         */
        public void put( int clusterId, int cgId )
        {
            if ( cluster2CGMap == null )
                cluster2CGMap = new HashMap<Integer, Integer>(17);
            cluster2CGMap.put( clusterId, cgId );
        }
        
        /**
         * Counts the runs (group ids, the keys put here) in which both instances hold the same
         * cluster id.
         */
        public int numCommonClusters( MemberStats other )
        {
            if ( cluster2CGMap == null || other.cluster2CGMap == null )
                return 0;
            
            int count = 0;
            for( Integer clusterId : cluster2CGMap.keySet() )
            {
                Integer otherCGId = other.cluster2CGMap.get( clusterId );
                if ( otherCGId != null && otherCGId.equals( cluster2CGMap.get( clusterId ) ) )
                    ++count;
            }
            
            return count;
        }
        
        public int getFvIdx()
        {
            return fvIdx;
        }
    }

    /**
     * Holds the clusters of one run plus an index from instance position to cluster. Only id and
     * ciList are serialized. owner supplies the learning rate, feature range and vectors, and must
     * be set before addMember2Cluster or exportAsRFrame is called.
     */
    public static class ClusterGroup implements Serializable
    {
        private static final long serialVersionUID = -8344465280421609957L;
        protected int id;
        protected List<ClusterInfo> ciList = new ArrayList<ClusterInfo>();
        transient LeaderFollower owner;
        /**
         * Filled by prepInvertedIndex from ciList. It is not updated when clusters are added or
         * removed, so callers rebuild it only when it is empty.
         */
        transient Map<Integer,ClusterInfo> invIdxMap = new HashMap<Integer, ClusterInfo>();
        
        public ClusterGroup( int id, LeaderFollower owner )
        {
            this.id = id;
            this.owner = owner;
        }
        
        /**
         * Cluster ids equal the list size at creation, so they run 0, 1, 2 in creation order.
         */
        public ClusterInfo addCluster( FVInfo fvi )
        {
            ClusterInfo ci = new ClusterInfo( ciList.size() );
            // add the feature vector index
            ci.fvIdxList.add( fvi.getIdx() );
            // deep copy the one feature vector into new one
            ci.mean = new SparseVector( fvi.getFv().getSparseVector() );
            ciList.add( ci );
            return ci;
        }
        
        /**
         * The mean moves toward each member by learningRate, so with a mean of 0.5, a value of 0.8
         * and a rate of 0.01 the result is 0.503. A key absent from the member moves toward 0.
         */
        public void addMember2Cluster( FVInfo fvi, ClusterInfo ci )
        {
            // add member index
            ci.fvIdxList.add( fvi.getIdx() );
            
            // adjust the mean vector
            //mc(new) = (1-n)*mc(old) + n*x'
            TIntArrayList meanKeys = ci.mean.getOrderList();
            // The first pass decays every stored mean entry by (1 - rate); the loop below then
            // adds the rate times each of the member's values.
            for( int i=0; i<meanKeys.size(); i++ )
            {
                int key = meanKeys.get( i );
                ci.mean.set( key, (float)( (1 - owner.learningRate)*ci.mean.get( key ) ) );
            }
            SparseVector v = fvi.getFv().getSparseVector();
            int len = v.getOrderList().size();
            TIntArrayList orderList = v.getOrderList();
            for( int i=0; i<len; i++ )
            {
                int key = orderList.get( i );
                float f = ci.mean.getCheck( key );
                float value2 = v.get( key );
                float newVal = (float)( f + owner.learningRate*value2 );
                // a stored 0 is already listed, so only an absent key is added
                if ( f == 0 && !meanKeys.contains( key ) )
                    ci.mean.add( key, newVal );
                else
                    ci.mean.set( key, newVal );
            }
        }
        
        /**
         * Removes clusters that have exactly one member and returns how many were removed. Ids of
         * the remaining clusters are not renumbered, so gaps can appear.
         */
        public int stripSingleMemberClusters()
        {
            int count = 0;
            for( Iterator<ClusterInfo> it = ciList.iterator(); it.hasNext(); )
            {
                ClusterInfo ci = it.next();
                if ( ci.getN() == 1 )
                {
                    it.remove();
                    ++count;
                }
            }
            
            return count;
        }
        
        public List<ClusterInfo> getCiList()
        {
            return ciList;
        }

        /**
         * Maps each member index to its cluster; an index listed in two clusters maps to the later
         * one.
         */
        public void prepInvertedIndex()
        {
            for( ClusterInfo ci : ciList )
            {
                for( Integer i : ci.fvIdxList )
                {
                    invIdxMap.put( i, ci );
                }
            }
        }
        
        public ClusterInfo getCluster( int fvIdx )
        {
            return invIdxMap.get( fvIdx );
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            buf.append( "ClusterGroup::[" );
            for( ClusterInfo ci: ciList )
            {
                buf.append( "\n" ).append( ci );
            }
            buf.append( ']' );
            
            return buf.toString();
        }
        
        /**
         * Writes CSV rows holding the feature values, the cluster id and that cluster's mean for
         * each feature. Rows follow owner.fvList order and are matched to clusters by position.
         */
        public void exportAsRFrame( String frameFile ) throws IOException
        {
            BufferedWriter out = null;
            try
            {
                out = new BufferedWriter( new FileWriter( frameFile ) );
                
                // one column for each feature index, 1 to the highest
                int len = (int)owner.featureIdxRange.getHigh();
                
                // write header
                StringBuilder header = new StringBuilder();
                for( int i=0; i<len; i++ )
                    header.append( 'x' ).append( i + 1 ).append( ',' );
                    
                header.append( "clust" );
                for( int i=0; i<len; i++ )
                    header.append( ",mean" ).append( i + 1 );
                out.write( header.toString() );
                out.newLine();
                
                // The index is built here only if it is still empty.
                if ( invIdxMap.isEmpty() )
                    prepInvertedIndex();
                int i=0;
                for( FeatureVector fv: owner.fvList )
                {
                    StringBuilder sb = new StringBuilder( 200 );
                    ClusterInfo ci = invIdxMap.get( i );
                    
                    // write the feature values
                    float[] v = fv.getSparseVector().toFullVector( len );    
                    for( int j=0; j<v.length; j++ )
                        sb.append( v[j] ).append( ',' );
                    // The feature loop already ended with a comma, so len more commas give an
                    // empty cluster field plus len empty means. With two features a row reads
                    // a,b,,, which is five fields, like the header.
                    if ( ci == null )
                    {
                        for( int j=0; j<len; j++ )
                            sb.append( "," );
                    }
                    else
                    {
                        // write the cluster id
                        sb.append( ci.id );
                        
                        // write the means, an absent feature as 0
                        for( int j=0; j<len; j++ )
                        {
                            float val = ci.mean.getCheck( j + 1 );
                            sb.append( ',' ).append( val );
                        }
                    }
                    
                    out.write( sb.toString() );
                    out.newLine();
                    i++;
                }
            }
            finally
            {
                // Closes the writer even when a write throws.
                Utils.close( out );
            }
        }
    }
}
