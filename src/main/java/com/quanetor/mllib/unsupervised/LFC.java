/*
 * Command line entry point that loads a dataset chosen by key, clusters it with LeaderFollower and
 * writes two outputs next to the data file. cli runs a fixed order: parse the arguments, load and
 * cluster, print the results (which drops singleton clusters), serialize the cluster group, then
 * re-read the raw data and write each instance with its cluster. An empty argument list or a flag
 * with no value ends the process through usage.
 */
package com.quanetor.mllib.unsupervised;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;

import commonlib.Assertion;
import commonlib.NumberUtils;

import java.util.List;
import java.util.Map;

/**
 * A command line utility for cluster generation.
 * 
 */
public class LFC
{
    /**
     * Writes one line to standard error, where all usage text goes.
     */
    public static void pre( String message )
    {
        System.err.println( message );
    }
    
    /**
     * Prints the accepted options and the known dataset keys, then ends the JVM with status 1, so
     * callers never continue past it.
     */
    public static void usage()
    {
        pre( "Usage: LFC -d <dataset> [-b <num-of-trials>] [-t <threshold>] [-suffix <cluster-file-suffix>]" );
        pre( "Available datasets are: " + SVMUtils.getDataSetNames() );
        System.exit( 1 );
    }

    /**
     * Returns the token after a flag; if the flag is the last argument, the process exits through
     * usage instead of throwing.
     */
    public static String getArgValue( String[] args, int idx )
    {
        if ( idx >= args.length )
        {
            usage();
        }
        return args[idx];
    }
    
    public static void cli( String[] args ) throws Exception
    {
        if ( args.length == 0 )
        {
            usage();
        }
        
        Map<String,String> datasetMap = SVMUtils.getDataSetMap();
        String dataFile = null;
        String datasetKey = null;
        // number of cluster runs
        int bootStrapCount = -1;
        // threshold used while clustering
        double threshold = -1;
        // suffix to segregate differing cluster parameters
        String clusterSuffix = null;

        // Command line parsing
        {
            if ( args.length > 0 )
            {
                // Each recognised flag consumes itself and its value, so i advances by 2; any
                // other token is skipped by one, so unknown arguments are ignored silently.
                for( int i=0; i<args.length; )
                {
                    if ( args[i].equals( "-d" ) )
                    {
                        datasetKey = getArgValue( args, i+1 );
                        // An unknown key leaves dataFile null.
                        dataFile = datasetMap.get( datasetKey );
                        i+=2;
                    }
                    else if ( args[i].equals( "-b" ) )
                    {
                        // A value of -1 selects single-run clustering below.
                        bootStrapCount = NumberUtils.getInt( getArgValue( args, i+1 ), -1 );
                        i+=2;
                    }
                    else if ( args[i].equals( "-t" ) )
                    {
                        // A value of -1 lets LeaderFollower keep its default threshold, because it
                        // overrides the default only with a positive value.
                        threshold = NumberUtils.getDouble( getArgValue( args, i+1 ), -1 );
                        System.out.println( "threshold:" + threshold );
                        i+=2;
                    }
                    else if ( args[i].equals( "-suffix" ) )
                    {
                        clusterSuffix = getArgValue( args, i+1 );
                        // Ensures exactly one leading separator: both "k5" and "_k5" become "_k5".
                        if ( ! clusterSuffix.startsWith( "_" ) )
                            clusterSuffix = "_" + clusterSuffix;
                        i+=2;
                    }
                    else
                    {
                        ++i;
                    }
                }
            }
        }
        
        // read instances from disk
        DataReader reader = new DataReader( dataFile );
        List<FeatureVector> fvList = reader.loadInstances( false );
        System.out.println( "# of instances:" + fvList.size() );

        // cluster instances
        long startTime = System.currentTimeMillis();
        LeaderFollower lf = new LeaderFollower( fvList, threshold );
        lf.initialize();
        // Only 1 to 29 trials take the bootstrap path. For example, -b 5 runs five clusterings and
        // keeps groups that co-occur in at least 5/2+1 = 3 of them. Any other value, including no
        // -b at all, runs a single pass.
        if ( bootStrapCount == -1 || bootStrapCount <= 0 || bootStrapCount >= 30 )
            lf.cluster();
        else
            lf.bootstrapCluster( bootStrapCount );

        // show results
        lf.showResults();
        long diff = System.currentTimeMillis() - startTime;
        System.out.println( "Elapsed time (msecs):" + diff );
        
        // save cluster info
        String serFile = dataFile.replaceFirst( "\\.\\w+$", "_clusters.ser" );
        // The extension is swapped, so data/iris.dat becomes data/iris_clusters.ser. A name
        // without an extension does not match and gets _clusters.ser appended. With the suffix
        // _k5, the result is data/iris_clusters_k5.ser.
        if ( ! serFile.endsWith( ".ser" ) )
            serFile += "_clusters.ser";
        if ( clusterSuffix != null )
            serFile = serFile.replaceFirst( "\\.ser", clusterSuffix + ".ser" );
        // Keeps the cluster file from replacing the input dataset.
        Assertion.assertIt( ! serFile.equals( dataFile ) );
        // showResults has already stripped single-member clusters, so the saved group holds only
        // clusters with two or more members.
        lf.serializeClusters( serFile );
        System.out.println( "Serialized clusters to: " + serFile );
        
        // save clustered data
        String outFile = dataFile;
        // data/iris.dat becomes data/iris_clustered.dat; the assertions below are given false if
        // the data file has no extension.
        outFile = outFile.replaceFirst( "\\.\\w+$", "_clustered.dat" );
        Assertion.assertIt( outFile.endsWith( ".dat" ) );
        Assertion.assertIt( ! outFile.equals( dataFile ) );
        if ( clusterSuffix != null )
            outFile = SVMUtils.getClusterFile( outFile, clusterSuffix );
        // re-read the original data set
        reader = new DataReader( dataFile );
        // The LeaderFollower constructor rescaled the first loaded vectors in place, so the file
        // is read again to write the original values next to each cluster assignment.
        fvList = reader.loadInstances( false );
        // save the clusters
        lf.saveClusters( outFile, fvList );
        System.out.println( "saved clusters to:" + outFile );
    }
    
    public static void main(String[] args) throws Exception
    {
        cli( args );
    }

}
